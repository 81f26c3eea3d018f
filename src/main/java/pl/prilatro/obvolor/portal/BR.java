/*
 * Maps each bindable property name to an integer id.
 */
package pl.prilatro.obvolor.portal;

public class BR {
    public static final int _all = 0;
    public static final int data = 1;
}
