/*
 * Renames the current device on the server and uses one loading flag to stop overlapping requests.
 * rename sets the flag and posts Changed on the calling thread, and renameInBkg then makes the
 * network call off the UI thread. On return, onDeviceRenamed or onDeviceRenameFailed clears the
 * flag, writes the outcome to the isDeviceCreated preference and posts Changed again. Success also
 * posts DeviceAdded, while failure shows a long toast with the error text.
 */
package pl.prilatro.obvolor.portal.managers;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.sharedpreferences.Pref;

import pl.prilatro.obvolor.portal.models.DeviceName;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

@EBean(scope = EBean.Scope.Singleton)
public class AddDeviceManager {

    @Pref
    protected PreferencesManager_ preferences;
    @Bean
    protected ToastUtils toastUtils;
    @Bean
    protected ErrorManager errorManager;
    @Bean
    protected EventBus bus;
    @Bean
    protected RestClient client;

    /**
     * True from the moment rename accepts a request until one of the two result callbacks runs.
     */
    private boolean loading;

    public boolean isLoading() {
        return loading;
    }

    public void rename(String deviceName) {
        // A call made while a rename is in flight is dropped silently, not queued.
        if (isLoading())
            return;

        // The flag is set before the background call starts, so listeners that react to this
        // Changed already see isLoading return true.
        loading = true;
        notifyChanged();
        renameInBkg(new DeviceName(deviceName));
    }

    @Background
    protected void renameInBkg(DeviceName deviceName) {
        try {
            client.getApi().renameDevice(deviceName);
            onDeviceRenamed();
        } catch (ApiException e) {
            onDeviceRenameFailed(e);
        }
    }

    @UiThread
    protected void onDeviceRenameFailed(ApiException e) {
        loading = false;
        // A failure stores false, overwriting any earlier true for isDeviceCreated.
        preferences.isDeviceCreated().put(false);
        notifyChanged();
        toastUtils.displayLong(errorManager.getErrorText(e));
    }

    @UiThread
    protected void onDeviceRenamed() {
        loading = false;
        preferences.isDeviceCreated().put(true);
        notifyChanged();
        bus.post(new DeviceAdded());
    }

    private void notifyChanged() {
        bus.post(new Changed());
    }

    public class Changed {
    }

    public class DeviceAdded {
    }

}
