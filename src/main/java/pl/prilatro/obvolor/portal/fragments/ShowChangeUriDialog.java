/*
 * Runnable that shows a ChangeUriDialog on the given NavigationFragment's fragment manager, and
 * does nothing if that manager is null.
 */
package pl.prilatro.obvolor.portal.fragments;

class ShowChangeUriDialog implements Runnable {
    final NavigationFragment frag;

    ShowChangeUriDialog(NavigationFragment frag) {
        this.frag = frag;
    }

    @Override
    public void run() {
        if (frag.getFragmentManager() == null) {
            return;
        }
        new ChangeUriDialog().show(frag.getFragmentManager(), "change_uri_frag");
    }
}
