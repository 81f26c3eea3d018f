/*
 * Lists the devices assigned to one live item, identified by liveId, so the user can remove one.
 * It keeps no copy of its own and reads everything from AssignedDevicesManager. Loading starts
 * only on the first run. While the fragment is resumed and registered on the bus, each Changed
 * event for this liveId refreshes the spinner and the rows. A removal event closes the screen half
 * a second later and asks PlayerConfigurationManager to repeat its last request.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.AssignedDevicesManager;
import pl.prilatro.obvolor.portal.managers.PlayerConfigurationManager;
import pl.prilatro.obvolor.portal.models.Device;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.views.adapters.AssignedDevicesAdapter;

@EFragment(R.layout.device_limit_fragment)
public class DeviceLimitFragment
    extends BaseFragment
    implements AssignedDevicesAdapter.AssignedDeviceProvider {

  @FragmentArg protected Integer liveId;
  @ViewById protected RecyclerView recycler;
  @ViewById protected View loading;
  @Bean protected AssignedDevicesManager devicesManager;
  @Bean protected AssignedDevicesAdapter adapter;
  @Bean protected EventBus bus;
  @Bean protected PlayerConfigurationManager playerConfigurationManager;

  @Click protected void close() {
    if (getActivity() == null) return;
    getActivity().onBackPressed();
  }

  @AfterViews
  protected void setup() {
    // Only the first run starts a load. On later runs the manager's existing list and Changed
    // events supply the data.
    if (isFirstRun()) {
      devicesManager.loadList(liveId);
    }

    adapter.setProvider(this);
    recycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
    recycler.setAdapter(adapter);
  }

  @Override
  public int getCount() {
    // Zero until the manager reports the list loaded, so the adapter asks for no rows earlier.
    // getDevice depends on that, because it reads the list without checking.
    if (!devicesManager.isLoaded(liveId)) return 0;
    return devicesManager.getProductDetails(liveId).size();
  }

  @Override
  public Device getDevice(int position) {
    return devicesManager.getProductDetails(liveId).get(position);
  }

  @Override
  public boolean isRemoving(String uid) {
    return devicesManager.isRemoving(uid);
  }

  @Override
  public void remove(Device device) {
    devicesManager.remove(liveId, device.getUid());
  }

  @Override
  public String getLimitText() {
    // The device count is formatted into the device_conflict_text string resource.
    return getString(R.string.device_conflict_text, getCount());
  }

  @Override
  public void onResume() {
    super.onResume();
    // Events are received only between onResume and onPause. update() refreshes here to catch any
    // change missed while paused.
    bus.register(this);
    update();
  }

  @Override
  public void onPause() {
    bus.unregister(this);
    super.onPause();
  }

  @Subscribe
  public void onEvent(AssignedDevicesManager.Changed event) {
    // Ignores changes for other live items.
    if (event.getLiveId() != liveId) return;
    update();
  }

  private void update() {
    loading.setVisibility(devicesManager.isLoading(liveId) ? View.VISIBLE : View.GONE);
    adapter.notifyDataSetChanged();
  }

  @Subscribe
  public void onEvent(AssignedDevicesManager.ItemRemoved event) {
    // If the list is loaded and the uid is not in it, the method returns without closing. If the
    // list is not loaded, it skips the animation and closes anyway.
    if (devicesManager.isLoaded(liveId)) {
      int i = devicesManager.getProductDetails(liveId).indexByUid(event.getUid());
      if (i < 0) return;
      adapter.notifyItemRemoved(i + 1);
    }

    postClose();
  }

  private void postClose() {
    // The 500 ms delay lets the removal animation run first. The activity null check covers the
    // fragment being detached in the meantime.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        if (getActivity() == null) return;
        getActivity().onBackPressed();

        if (playerConfigurationManager != null) {
          playerConfigurationManager.reloadLastRequest();
        }
      }
    }, 500);
  }
}
