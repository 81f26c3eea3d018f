/*
 * Holds a schedule set: an outer period and price, plus a list of schedule entries, each with its
 * own period, payment duration, price and prices per payment method. Prices are nullable Integers,
 * so callers check a has* method before the matching get*. Those getters unbox, and a missing
 * price throws a NullPointerException. Both Prices classes are inner classes tied to their
 * enclosing object.
 */
package pl.prilatro.obvolor.portal.models;

import java.util.List;

public class Schedules {

    String since;
    String till;
    int price;
    List<Schedule> items;
    boolean active;
    Prices prices;

    public String getSince() {
        return since;
    }

    public String getTill() {
        return till;
    }

    public int getPrice() {
        return price;
    }

    public List<Schedule> getItems() {
        return items;
    }

    public boolean isActive() {
        return active;
    }

    public Prices getPrices() {
        return prices;
    }

    public class Prices {
        Integer PREPAID_SMS;
        Integer WALLET;
        Integer PREPAID_ONLINE;

        public boolean hasSmsPrice() {
            return PREPAID_SMS != null;
        }

        public int getSmsPrice() {
            return PREPAID_SMS;
        }

        public boolean hasWalletPrice() {
            return WALLET != null;
        }

        public int getWalletPrice() {
            return WALLET;
        }

        public boolean hasOnlinePrepaidPrice() {
            return PREPAID_ONLINE != null;
        }

        public int getOnlinePrepaidPrice() {
            return PREPAID_ONLINE;
        }
    }

    /**
     * Assumes items is non-null and non-empty, otherwise this throws.
     */
    public Schedule getFirst() {
        return items.get(0);
    }

    public class Schedule {
        int id;
        int paymentDuration;
        String till;
        String since;
        int price;
        Prices prices;

        public int getId() {
            return id;
        }

        public int getPaymentDuration() {
            return paymentDuration;
        }

        public String getTill() {
            return till;
        }

        public String getSince() {
            return since;
        }

        public int getPrice() {
            return price;
        }

        public Prices getPrices() {
            // A missing prices object is replaced by a fresh empty one, so has* calls work and
            // each returns false. The new object is not stored, so every call on a null field
            // returns a different instance.
            if (prices == null) return new Prices();
            return prices;
        }

        public class Prices {
            Integer PREPAID_SMS;
            Integer WALLET;
            Integer PREPAID_ONLINE;
            Integer TEST;

            public boolean hasSmsPrice() {
                return PREPAID_SMS != null;
            }

            public int getSmsPrice() {
                return PREPAID_SMS;
            }

            public boolean hasWalletPrice() {
                return WALLET != null;
            }

            public boolean hasTestPrice() {
                return TEST != null;
            }

            /**
             * Unlike the other getters, a missing test price yields 0 instead of throwing, so use
             * hasTestPrice to tell an absent price from a zero one.
             */
            public int getTestPrice() {
                return TEST != null ? TEST : 0;
            }

            public int getWalletPrice() {
                return WALLET;
            }

            public boolean hasOnlinePrepaidPrice() {
                return PREPAID_ONLINE != null;
            }

            public int getOnlinePrepaidPrice() {
                return PREPAID_ONLINE;
            }
        }
    }
}
