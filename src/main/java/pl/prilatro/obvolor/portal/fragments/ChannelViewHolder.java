/*
 * Holds one EpgChannelView page for the channel pager and, when constructed, registers the owning
 * EpgFragmentTab as that view's listener.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.support.v7.widget.RecyclerView;

class ChannelViewHolder extends RecyclerView.ViewHolder {
    private final EpgChannelView epgView;
    final EpgFragmentTab tab;

    public EpgChannelView getEpgView() {
        return epgView;
    }

    public ChannelViewHolder(EpgFragmentTab fragment, EpgChannelView itemView) {
        super(itemView);
        this.tab = fragment;
        epgView = itemView;
        epgView.setEpgViewListener(tab);
    }
}
