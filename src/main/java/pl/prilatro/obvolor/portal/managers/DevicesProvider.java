/*
 * Keeps the account's device list and handles removal of single devices. reload fetches the list
 * on a background thread when signed in and not already loading. The result or error comes back on
 * the main thread, where the list is replaced or an error with retry is shown. remove tracks each
 * uid in ongoingRemoves while its API call runs, so repeated requests are ignored. Changes are
 * posted on the bus: Changed for the whole list, DeviceChanged for one row and ItemRemoved when a
 * device is dropped.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;

import pl.prilatro.obvolor.portal.models.Device;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

@EBean(scope = EBean.Scope.Singleton)
public class DevicesProvider {

    /**
     * Owned here and replaced as a whole by updateDevices; read by index through size and
     * getDevice.
     */
    final List<Device> devices = Lists.newArrayList();
    @RootContext
    Context context;
    @Bean
    RestClient client;
    @Bean
    EventBus bus;
    @Bean
    ErrorManager errorManager;
    @Bean
    ToastUtils toastUtils;
    @Bean
    LoginManager loginManager;
    /**
     * True from reload until updateDevices or onLoadError runs; blocks overlapping reloads.
     */
    boolean loading;
    /**
     * Uids with a removal request in flight; added in remove and dropped on success or failure.
     */
    protected final Set<String> ongoingRemoves = Sets.newHashSet();

    public int size() {
        return devices.size();
    }

    public Device getDevice(int position) {
        return devices.get(position);
    }

    public void reload() {
        if (loading) {
            return;
        }
        if (!loginManager.isLoggedIn()) {
            return;
        }
        // Changed is posted before the fetch, so listeners already see loading as true.
        loading = true;
        notifyChanged();
        loadInBackground();
    }

    private void notifyChanged() {
        bus.post(new Changed());
    }

    private void notifyChanged(String uid) {
        bus.post(new DeviceChanged(uid, getDevicePosition(uid)));
    }

    /**
     * Index of the first device whose uid matches, skipping null entries; -1 when none matches.
     */
    private int getDevicePosition(final String uid) {
        return Iterables.indexOf(devices, new Predicate<Device>() {
            @Override
            public boolean apply(Device input) {
                if (input == null) {
                    return false;
                }
                return uid.equals(input.getUid());
            }
        });
    }

    /**
     * Empties the list without touching loading.
     */
    public void reset() {
        devices.clear();
        notifyChanged();
    }

    public boolean isLoading() {
        return loading;
    }

    @Background
    void loadInBackground() {
        try {
            List<Device> devices = client.getApi().getDevices();
            updateDevices(devices);
        } catch (final ApiException e) {
            onLoadError(e);
        }
    }

    @UiThread
    void onLoadError(final ApiException e) {
        loading = false;
        notifyChanged();
        ErrorManager.ErrorRetry retry = new ErrorManager.ErrorRetry() {

            @Override
            public void retry() {
                reload();
            }
        };
        // The retry callback just calls reload, so its guards on loading and login apply again.
        errorManager.onError(this, e, "\"Nie udało się pobrać listy urządzeń", retry);
    }

    @UiThread
    void updateDevices(List<Device> devices) {
        loading = false;
        this.devices.clear();
        this.devices.addAll(devices);
        notifyChanged();
    }

    public boolean isRemoving(String uid) {
        return ongoingRemoves.contains(uid);
    }

    /**
     * A second call for the same uid while one is in flight does nothing. The DeviceChanged posted
     * here carries the device's current position.
     */
    public void remove(String uid) {
        if (isRemoving(uid)) {
            return;
        }
        ongoingRemoves.add(uid);
        notifyChanged(uid);
        removeInBkg(uid);
    }

    @Background
    protected void removeInBkg(String uid) {
        try {
            client.getApi().removeDevice(uid);
            onDeviceRemoved(uid);
        } catch (ApiException e) {
            onDeviceRemoveFailed(e, uid);
        }
    }

    @UiThread
    protected void onDeviceRemoveFailed(ApiException e, String uid) {
        // The uid leaves ongoingRemoves first, so the DeviceChanged posted next reflects the end
        // of the removal; the list is then reloaded.
        ongoingRemoves.remove(uid);
        notifyChanged(uid);
        reload();
        // Only this exact server message shows a specific error; other failures lead only to the
        // reload.
        if ("unable.to.delete.active.device".equals(e.getMessage())) {
            errorManager.onError(this, e, "Nie można usunąć aktywnego urządzenia");
        }
    }

    @UiThread
    protected void onDeviceRemoved(String uid) {
        ongoingRemoves.remove(uid);
        // ItemRemoved is posted before the device leaves the list, so it carries the index the
        // device held; posted after removal, it would carry -1.
        notifyDeviceRemoved(uid);
        int position = getDevicePosition(uid);
        // Skipped when the device is no longer in the list, e.g. after a reload has dropped it.
        if (position >= 0) {
            devices.remove(position);
        }
    }

    private void notifyDeviceRemoved(String uid) {
        bus.post(new ItemRemoved(uid, getDevicePosition(uid)));
    }

    public class Changed {
    }

    public class DeviceChanged {
        private final String uid;
        private final int position;

        public DeviceChanged(String uid, int position) {

            this.uid = uid;
            this.position = position;
        }

        public String getUid() {
            return uid;
        }

        public int getPosition() {
            return position;
        }
    }

    public class ItemRemoved {

        private final String uid;
        private final int position;

        public ItemRemoved(String uid, int position) {
            this.uid = uid;
            this.position = position;
        }

        public String getUid() {
            return uid;
        }

        public int getPosition() {
            return position;
        }
    }

}
