/*
 * Screen where the user types a device name and submits it. A tap on the add button trims and
 * checks the name, hides the keyboard, then either hands the name and the limit argument to the
 * main activity or sends it to the shared add-device manager for renaming. While resumed, the
 * fragment listens on the event bus for manager change events and shows the loading view while the
 * manager reports it is loading.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.dd.CircularProgressButton;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.AddDeviceManager;
import pl.prilatro.obvolor.portal.models.Limit;
import pl.prilatro.obvolor.portal.utils.AndroidUtils;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

@EFragment(R.layout.add_device)
public class AddDeviceFragment extends BaseFragment {

    @ViewById protected View loading;
    @ViewById protected EditText name;
    @ViewById protected CircularProgressButton addDevice;
    @ViewById protected Toolbar toolbar;

    @Bean ToastUtils toastUtils;
    @Bean protected AddDeviceManager addDeviceManager;
    @FragmentArg protected Limit limit;
    @Bean protected EventBus bus;

    /**
     * Runs once views are bound. Indeterminate mode makes the circular button spin instead of
     * showing a percentage. The toolbar may be absent from the layout, hence the null check.
     */
    @AfterViews protected void setup() {
        addDevice.setIndeterminateProgressMode(true);

        if (toolbar != null) {
            toolbar.setTitle(R.string.agreement_frag_title);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_left_36);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    AndroidUtils.hideKeyboard(name);
                    getActivity().onBackPressed();
                }
            });
        }
    }

    /**
     * A blank or whitespace-only name, for example "   ", trims to empty, so a long toast is shown
     * and nothing is sent.
     */
    @Click protected void addDevice() {
        String deviceName = name.getText().toString().trim();
        if (TextUtils.isEmpty(deviceName)) {
            toastUtils.displayLong("Należy podać nazwę urządzenia");
            return;
        }

        AndroidUtils.hideKeyboard(name);

        // The limit argument chooses the path: when it is present, the main activity handles the
        // name together with the limit; when it is absent, the manager renames the device
        // directly.
        if (limit != null) {
            getMainActivity().showDeviceLimit(deviceName, limit);
        } else
            addDeviceManager.rename(deviceName);
    }

    @Override
    public void onDestroyView() {
        // Hidden before the base teardown, while the name field is still bound.
        AndroidUtils.hideKeyboard(name);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering here and unregistering in onPause keeps events limited to the visible
        // fragment; the following update catches up on any change made while paused.
        bus.register(this);
        update();
    }

    @Subscribe
    public void onEvent(AddDeviceManager.Changed event) {
        update();
    }

    /**
     * Only the loading indicator follows manager state; the name field and button are left
     * untouched.
     */
    private void update() {
        loading.setVisibility(addDeviceManager.isLoading() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.unregister(this);

    }
}
