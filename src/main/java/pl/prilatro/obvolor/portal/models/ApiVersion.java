package pl.prilatro.obvolor.portal.models;

/**
 * The API version in ApiInfo. Only the major number is checked.
 */
public class ApiVersion {
    private int major;

    public int getMajor() {
        return major;
    }
}
