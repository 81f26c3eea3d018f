/*
 * A pair of callbacks for a view joining or leaving a window; DEFAULT ignores both.
 */
package pl.prilatro.obvolor.portal.views;

public interface OnAttachedListener {
    void onAttached();
    void onDetached();

    class DEFAULT implements OnAttachedListener {
        public void onAttached() {}
        public void onDetached() {}
    }
}
