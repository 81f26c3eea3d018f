/*
 * Read-only holder for a contact URL, a server timestamp as a long and an ApiVersion; it declares
 * no constructor or setters.
 */
package pl.prilatro.obvolor.portal.models;

public class ApiInfo {
    private String contactUrl;
    private long serverTimestamp;
    private ApiVersion version;

    public ApiVersion getVersion() {
        return version;
    }

    public long getServerTimestamp() {
        return serverTimestamp;
    }

    public String getContactUrl() {
        return contactUrl;
    }
}
