/*
 * A child fragment that lists TV channels and their EPG programmes in one column, with a nested
 * CategoryFragment, using RemoteControlEpgProvider as the data source. Its parent fragment must
 * implement RemoteControlParent. Channel switching, the current channel id and closing all go
 * through that parent. Between onResume and onPause it listens for provider updates and
 * view-hierarchy changes. On those events it refreshes the list and scrolls to the parent's
 * current channel.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.activities.MainActivity;
import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider;
import pl.prilatro.obvolor.portal.managers.RemoteControlCategoryProvider;
import pl.prilatro.obvolor.portal.managers.RemoteControlEpgProvider;
import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.adapters.TvChannelsAdapter;

@EFragment(R.layout.fragment_remote_control)
public class RemoteControlFragment extends TvBaseFragment implements TvChannelsAdapter.ChannelProvider {

    /**
     * This tag lets a recreated fragment find the category child that the child fragment manager
     * restored.
     */
    private static final String TAG_CATEGORIES = "remote_ctrl_categories_tag";

    @ViewById
    protected RecyclerView recyclerView;

    @ViewById
    protected View loading;

    @Bean
    protected TvChannelsAdapter adapter;

    @Bean
    protected EventBus bus;

    @Bean
    protected RemoteControlEpgProvider currentEpgProvider;

    @Bean
    protected CurrentTimeProvider currentTimeProvider;

    @Bean
    protected RemoteControlCategoryProvider categoryProvider;

    @Bean
    protected ToastUtils toastUtils;

    private GridLayoutManager layoutManager;

    private CategoryFragment categoryFragment;

    @Click
    protected void close() {
        getParent().onCloseRemoteControl();
    }

    protected RemoteControlParent getParent() {
        // The cast fails with ClassCastException if the parent fragment does not implement
        // RemoteControlParent.
        return (RemoteControlParent) getParentFragment();
    }

    @AfterViews
    protected void setup() {
        recyclerView.setHasFixedSize(true);
        // A span count of 1 gives a single column, one row per channel.
        layoutManager = new GridLayoutManager(getActivity(), 1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        adapter.setChannelProvider(this);
        // Looking the child up first keeps a second CategoryFragment from being added to
        // R.id.categories when the view is recreated.
        categoryFragment = (CategoryFragment) getChildFragmentManager().findFragmentByTag(TAG_CATEGORIES);
        if (categoryFragment == null) {
            categoryFragment = CategoryFragment_.builder().source(CategoryFragment.Source.RemoteControl).build();
            getChildFragmentManager().beginTransaction().add(R.id.categories, categoryFragment, TAG_CATEGORIES).commit();
        }
        // The channel EPG is reloaded on every setup, while categories load only when the provider
        // decides they are needed.
        currentEpgProvider.reload();
        categoryProvider.loadIfNeeded();
    }

    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
        update();
        // Scrolling comes after update so the position is taken from the provider's current
        // channel list.
        scrollToCurrent();
    }

    private void scrollToCurrent() {
        final int currentChannelId = getParent().getCurrentChannelId();
        final int channelIndex = currentEpgProvider.indexOf(currentChannelId);
        recyclerView.scrollToPosition(channelIndex);
    }

    private void update() {
        loading.setVisibility(currentEpgProvider.isLoading() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        // The listener is unregistered before super.onPause, the reverse of the order used in
        // onResume.
        bus.unregister(this);
        super.onPause();
    }

    @Override
    public Epg getChannel(int channelId) {
        return currentEpgProvider.getChannel(channelId);
    }

    @Override
    public EpgProgram getProgram(int channelId, int position) {
        // The position indexes directly into the channel's programme list, as counted by
        // countPrograms.
        return currentEpgProvider.getChannelById(channelId).getEpgProgrammes().get(position);
    }

    @Override
    public void channelClicked(Epg channel) {
        getParent().showChannel(channel.getId());
    }

    @Override
    public void programClicked(Epg channel, EpgProgram program) {
        getParent().showChannel(channel.getId());
        // Every row is rebound so isSelected is asked again against the parent's current channel
        // id.
        adapter.notifyDataSetChanged();
    }

    @Override
    public int countChannels() {
        return currentEpgProvider.countChannels();
    }

    @Override
    public int countPrograms(int channelId) {
        final Epg channel = currentEpgProvider.getChannelById(channelId);
        // An id the provider does not know counts as zero programmes.
        return channel == null ? 0 : channel.countPrograms();
    }

    @Override
    public boolean isOnTop() {
        // Once the fragment is detached there is no activity to ask, so it reports not on top.
        if (getActivity() == null) return false;
        return getMainActivity().isTvActive();
    }

    @Override
    public void notifyEpgInvalid(int channelId) {
        currentEpgProvider.reloadEasy();
    }

    @Override
    public boolean isSelected(int channelId) {
        return channelId == getParent().getCurrentChannelId();
    }

    @Subscribe
    public void onEvent(RemoteControlEpgProvider.Updated event) {
        update();
        scrollToCurrent();
    }

    @Subscribe
    public void onEvent(MainActivity.ViewHierarchyChanged event) {
        // Hierarchy changes are ignored unless the main activity's TV view is active.
        if (!isOnTop()) return;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onTouched() {
    }

    /**
     * The parent fragment must implement this: it switches channels, closes the panel and supplies
     * the channel used for selection and scrolling.
     */
    public interface RemoteControlParent {
        void showChannel(int channelId);
        void onCloseRemoteControl();
        int getCurrentChannelId();
    }
}
