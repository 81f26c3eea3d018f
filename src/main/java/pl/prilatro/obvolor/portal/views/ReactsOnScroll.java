/*
 * A single callback for types that react once a scroll has happened.
 */
package pl.prilatro.obvolor.portal.views;

public interface ReactsOnScroll {
    public void onScrolled();
}
