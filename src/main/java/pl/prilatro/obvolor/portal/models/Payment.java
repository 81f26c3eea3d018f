/*
 * Holds one payment record with its product and turns its raw status string into a Payment.Status
 * value.
 */
package pl.prilatro.obvolor.portal.models;

import java.util.Date;

public class Payment {
    /**
     * Boxed, so an unset id is null rather than 0.
     */
    Integer id;
    Date createdAt;
    String since;
    String till;
    int price;
    String channel;
    boolean active;
    private Product product;
    String status;

    public Integer getId() {
        return this.id;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getSince() {
        return this.since;
    }

    public String getTill() {
        return this.till;
    }

    public int getPrice() {
        return this.price;
    }

    public String getChannel() {
        return this.channel;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Matches the raw string case-sensitively against CONFIRMED, WAITING and CANCELED; anything
     * else, including null or a lowercase confirmed, maps to Unknown.
     */
    public Payment.Status getStatus() {
        if ("CONFIRMED".equals(status)) return Status.Confirmed;
        if ("WAITING".equals(status)) return Status.Waiting;
        if ("CANCELED".equals(status)) return Status.Canceled;

        return Status.Unknown;
    }

    public Product getProduct() {
        return product;
    }

    public enum Status {
        Canceled, Confirmed, Waiting, Unknown
    }
}
