/*
 * Sort keys whose toString yields the exact string the API expects; for example, CREATED_AT gives
 * createdAt.
 */
package pl.prilatro.obvolor.portal.network;

public enum SortOptions {
    TITLE("title"),
    YEAR("year"),
    CREATED_AT("createdAt"),
    ;

    private String representation;

    SortOptions(String repr) {
        representation = repr;
    }

    @Override
    public String toString() {
        return representation;
    }
}
