/*
 * Shows the devices known to DevicesProvider in a vertical RecyclerView, with an optional toolbar
 * header. The fragment listens on the event bus only between onResume and onPause. Change events
 * call update(), which syncs the loading indicator and the adapter; removal events animate a
 * single row away. When the provider is no longer loading and the user is not logged in, update()
 * backs out of the screen. setup() runs once the views are bound and reloads the provider only on
 * the first run.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.DevicesProvider;
import pl.prilatro.obvolor.portal.managers.LoginManager;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.adapters.DevicesAdapter;

@EFragment(R.layout.fragment_devices)
public class DevicesFragment extends BaseFragment {

    @ViewById protected RecyclerView recyclerView;
    @ViewById protected Toolbar toolbar;
    @FragmentArg protected boolean hideHeader;
    @ViewById protected View loading;
    @ViewById protected View line;
    @ViewById protected TextView label;

    @Bean protected DevicesAdapter adapter;
    @Bean protected ToastUtils toastUtils;
    @Bean protected LoginManager loginManager;
    @Bean protected DevicesProvider devicesProvider;
    @Bean protected EventBus bus;

    @Subscribe
    public void onEvent(DevicesProvider.DeviceChanged event) {
    }

    private void update() {
        // The loading view is visible exactly while the provider reports loading.
        loading.setVisibility(devicesProvider.isLoading() ? View.VISIBLE : View.GONE);
        // The logged-in check applies only after loading ends, so a logged-out state leaves the
        // screen only once the provider is idle.
        if (!devicesProvider.isLoading() && !loginManager.isLoggedIn()) {
            getMainActivity().onBackPressed();
        }
        // The adapter refreshes its rows from the provider's current data on every change event
        // and on each resume.
        adapter.update();
    }

    @Subscribe
    public void onEvent(DevicesProvider.Changed event) {
        update();
    }

    @Subscribe
    public void onEvent(DevicesProvider.ItemRemoved event) {
        // Positions outside 0 to itemCount-1 are dropped; with 5 items, position 5 or -1 is
        // ignored instead of being passed to notifyItemRemoved.
        if (event.getPosition() < 0 || event.getPosition() >= adapter.getItemCount()) {
            return;
        }
        adapter.notifyItemRemoved(event.getPosition());
    }

    @AfterViews protected void setup() {
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        // hideHeader removes the toolbar, label and divider line; otherwise the toolbar gets a
        // title and a back arrow, and the label is still hidden.
        if (hideHeader) {
            toolbar.setVisibility(View.GONE);
            label.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
        } else {
            toolbar.setTitle(R.string.devices);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_left_36);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
            label.setVisibility(View.GONE);
        }

        // Reloads only on the first setup; later view recreations rely on the provider's existing
        // data and the update() in onResume.
        if (isFirstRun()) {
            devicesProvider.reload();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers before update() so changes from this point on arrive as events; events sent
        // while paused are missed, and this update() catches up.
        bus.register(this);
        update();
    }

    @Override
    public void onPause() {
        bus.unregister(this);
        super.onPause();
    }

}
