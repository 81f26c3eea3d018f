/*
 * Lets callers refresh a list and get it as a RecyclerView adapter.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.support.v7.widget.RecyclerView;

public interface ConfigurableAdapter {
    public RecyclerView.Adapter asAdapter();

    void notifyDataSetChanged();
}
