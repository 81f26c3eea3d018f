/*
 * Shows the account's devices after a login limit is hit and lets the user pick one to toggle. The
 * list comes straight from the REST API into a local list. A single working flag guards both the
 * fetch and the toggle: while it is set, new fetches and removals are ignored and the loading view
 * is shown. The network calls run in the background and report back on the UI thread, which clears
 * working and refreshes. A successful toggle also asks AppStateController to initialize again.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.common.collect.Lists;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.AppStateController;
import pl.prilatro.obvolor.portal.models.Device;
import pl.prilatro.obvolor.portal.models.DeviceToggleData;
import pl.prilatro.obvolor.portal.models.Limit;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.AndroidUtils;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.views.adapters.AssignedDevicesAdapter;

import timber.log.Timber;

@EFragment(R.layout.device_limit_fragment)
public class DeviceLoginLimitFragment
    extends BaseFragment
    implements AssignedDevicesAdapter.AssignedDeviceProvider {

  @FragmentArg protected Limit limit;
  @FragmentArg protected String deviceName;
  @ViewById protected RecyclerView recycler;
  @ViewById protected View loading;
  @Bean protected AssignedDevicesAdapter adapter;
  @Bean protected RestClient client;
  @Bean protected EventBus bus;
  @Bean protected AppStateController appStateController;
  private final List<Device> devices = Lists.newArrayList();
  private boolean working;

  @Click protected void close() {
    if (getActivity() == null) return;
    getActivity().onBackPressed();
  }

  protected void loadDevices() {
    // Skips the call while a fetch or toggle is running. For example, setup on a recreated view
    // does not start a second request.
    if (working) return;
    working = true;
    update();

    loadDevicesInt();
  }

  @Background
  protected void loadDevicesInt() {
    // A failed fetch goes through onToggleFailed. That clears working and keeps the previously
    // fetched list.
    try {
      onDevicesFetched(client.getApi().getDevices());
    } catch (ApiException e) {
      onToggleFailed(e);
    }
  }

  @UiThread
  protected void onDevicesFetched(List<Device> devices) {
    working = false;
    this.devices.clear();
    this.devices.addAll(devices);
    update();
  }

  @AfterViews
  protected void setup() {
    adapter.setProvider(this);
    recycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
    recycler.setAdapter(adapter);
    loadDevices();
  }

  @Override public int getCount() {
    return devices.size();
  }

  @Override public Device getDevice(int position) {
    return devices.get(position);
  }

  /**
   * Always false, so no row shows its own removing state. The working flag and loading view cover
   * the whole list instead.
   */
  @Override public boolean isRemoving(String uid) {
    return false;
  }

  @Override public void remove(Device device) {
    if (working) return;

    // This device is found by comparing its id with each fetched uid, and the last match wins.
    // With no match deviceName stays null and the toggle is sent with it. A found name is kept in
    // the field, so later removals skip the search.
    if (deviceName == null) {
      // take the name of this device from the fetched list
      for (Device d : devices) {
        if (AndroidUtils.getDeviceId(getActivity()).equals(d.getUid())) {
          deviceName = d.getName();
        }
      }

      log("device name found = " + deviceName);
    } else {
      log("device name provided = " + deviceName);
    }

    working = true;
    update();
    // The uid is the tapped device's, while the name is this device's own.
    toggleInt(device.getUid(), deviceName);
  }

  @Override public String getLimitText() {
    return limit == null ? null : limit.getMessage();
  }

  @Override protected void log(String message) {
    Timber.i("DEVLOGLIM " + message);
  }

  @Background protected void toggleInt(String uid, String deviceName) {
    try {
      client.getApi().toggleDevice(new DeviceToggleData(uid, deviceName));
      onToggleSuccess();
    } catch (ApiException e) {
      onToggleFailed(e);
    }
  }

  @UiThread protected void onToggleFailed(ApiException e) {
    // working is cleared before refreshing so the loading view hides and new requests are
    // accepted.
    working = false;
    update();
  }

  @UiThread protected void onToggleSuccess() {
    working = false;
    update();
    appStateController.initializeIfNeeded(true);
  }

  @Override
  public void onResume() {
    super.onResume();
    update();
  }

  private void update() {
    // loading is null before the views are bound, for example when a background call reports back
    // early.
    if (loading == null) return;
    loading.setVisibility(working ? View.VISIBLE : View.GONE);
    adapter.notifyDataSetChanged();
  }
}
