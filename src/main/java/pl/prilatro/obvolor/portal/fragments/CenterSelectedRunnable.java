package pl.prilatro.obvolor.portal.fragments;

import android.view.View;

/**
 * Scrolls the list so the centre of the item at position meets the list centre. Example: width
 * 1000, left 300, item width 200 gives dx = -100.
 */
class CenterSelectedRunnable implements Runnable {
    final CategoryFragment fragment;
    final int position;

    CenterSelectedRunnable(CategoryFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public void run() {
        // Does nothing once the fragment's view has been destroyed.
        if (fragment.recyclerView == null) {
            return;
        }

        final View view = fragment.recyclerView.getLayoutManager().findViewByPosition(position);
        if (view != null) {
            int dx;
            if (view.getLeft() == 0) {
                dx = - fragment.recyclerView.getWidth() / 2;
            } else {
                dx = - fragment.recyclerView.getWidth() / 2 + view.getLeft();
            }
            dx += view.getWidth() / 2;
            fragment.recyclerView.scrollBy(dx, 0);
        }
    }
}
