/*
 * Holds three package-private integers, firstResult, maxResults and totalCount, with no setters,
 * readable through getters and printed by toString.
 */
package pl.prilatro.obvolor.portal.models;

public class Meta {
    int firstResult;
    int maxResults;
    int totalCount;

    @Override
    public String toString() {
        return "Meta(firstResult=" + this.getFirstResult() + ", maxResults=" + this.getMaxResults() + ", totalCount=" + this.getTotalCount() + ")";
    }

    public int getFirstResult() {
        return this.firstResult;
    }

    public int getMaxResults() {
        return this.maxResults;
    }

    public int getTotalCount() {
        return this.totalCount;
    }
}
