/*
 * Shows the settings list in a RecyclerView and answers the adapter's SettingsListener calls by
 * reading subscriber details, the parental PIN state and the hide-unavailable flag from their
 * managers. While resumed, it listens on the event bus and refreshes the adapter when recordings,
 * login, subscriber details or hide settings change. Row clicks either go to the main activity or,
 * when settingsContainer is set, swap a child fragment into it. isSelected then marks the matching
 * row by finding that child by its tag. Subscriber details are loaded on first setup, and again on
 * resume if none are held.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.google.common.base.Joiner;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.HideUnavailableManager;
import pl.prilatro.obvolor.portal.managers.LoginManager;
import pl.prilatro.obvolor.portal.managers.ParentPinManager;
import pl.prilatro.obvolor.portal.managers.RecordingsManager;
import pl.prilatro.obvolor.portal.managers.SubscriberDetailManager;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.adapters.SettingsAdapter;

/**
 * Fragment to display list of subsettings
 */
@EFragment(R.layout.fragment_settings)
public class SettingsFragment extends BaseFragment implements SettingsAdapter.SettingsListener
{
    /**
     * These tags let isSelected find the devices and user child fragments in the child fragment
     * manager.
     */
    private static final String DEVICES_TAG = "devices_sub";
    private static final String USER_TAG = "user_subtag";

    @ViewById
    protected RecyclerView recyclerView;
    @ViewById
    protected Toolbar toolbar;

    @Bean
    protected SubscriberDetailManager subscriberDetailManager;
    @Bean
    protected ParentPinManager parentPinManager;
    @Bean
    protected HideUnavailableManager hideUnavailableManager;
    @Bean
    protected EventBus bus;
    @Bean
    protected SettingsAdapter adapter;
    @Bean
    protected ToastUtils toastUtils;

    /**
     * Kept across state restore, so the API info rows stay visible after recreation once unlocked.
     * The counter is not saved and restarts at 1.
     */
    @InstanceState
    boolean apiInfoEnabled;
    /**
     * Counts taps on the version row. It starts at 1, so taps one to four raise it to 5 and the
     * fifth tap unlocks API info.
     */
    private int counter = 1;
    protected View settingsContainer;

    private void update()
    {
        adapter.update();
    }

    /**
     * Runs after views are injected. It binds the list and toolbar, and loads subscriber details
     * only when isFirstRun is true. onResume covers later cases where details are still missing.
     */
    @AfterViews
    protected void setup()
    {
        settingsContainer = null;

        if (isFirstRun() || (getChildFragmentManager().getFragments() != null &&
                getChildFragmentManager().getFragments().isEmpty()))
        {
            if (settingsContainer != null)
            {
                showUserInfo();
            }
        }

        // The list's own size does not depend on its content, so adapter updates need not relayout
        // the RecyclerView itself.
        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        toolbar.setTitle(R.string.settings);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_left_36);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The toolbar arrow behaves like the system back button.
                getActivity().onBackPressed();
            }
        });

        adapter.setSettingsListener(this);

        if (isFirstRun())
        {
            subscriberDetailManager.load();
        }
    }

    @Subscribe
    public void onEvent(RecordingsManager.StateChanged event)
    {
        update();
    }

    @Subscribe
    public void onEvent(SubscriberDetailManager.Changed event)
    {
        update();
    }

    @Subscribe
    public void onEvent(HideUnavailableManager.Changed event)
    {
        update();
    }

    /**
     * Unlike the other handlers, this one first shows a developer toast with the new hide flag and
     * then refreshes.
     */
    @Subscribe
    public void onEvent(HideUnavailableManager.HideStateChanged event)
    {
        toastUtils.dev("Hide NotFound? " + event.isHide());
        adapter.update();
    }

    @Subscribe
    public void onEvent(LoginManager.Changed event)
    {
        update();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registering here and unregistering in onPause means events arrive only while resumed.
        // The update() call right after picks up changes posted while paused.
        bus.register(this);
        update();

        // Starts the details load again if an earlier one never ran or left no details.
        if (!subscriberDetailManager.hasDetails())
        {
            subscriberDetailManager.load();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        bus.unregister(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so fields such as counter survive a
        // rotation.
        setRetainInstance(true);
    }

    @Override
    public void openDevicesList()
    {
        // Without a container, the main activity opens the devices screen. With one, a devices
        // fragment with its header hidden replaces the child, and the list redraws so isSelected
        // marks the devices row.
        if (settingsContainer == null)
        {
            getMainActivity().openDevicesList();
        }
        else
        {
            replaceFragment(DevicesFragment_.builder().hideHeader(true).build(), DEVICES_TAG);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Requires settingsContainer to be non-null, because its id is the replace target. Allowing
     * state loss avoids an exception after onSaveInstanceState. Executing pending transactions at
     * once lets findFragmentByTag, called from isSelected during notifyDataSetChanged, already see
     * the new child.
     */
    private void replaceFragment(Fragment fragment, String tag)
    {
        FragmentManager fm = getChildFragmentManager();

        fm.beginTransaction()
                .replace(settingsContainer.getId(), fragment, tag)
                .commitAllowingStateLoss();

        fm.executePendingTransactions();

    }

    @Override
    public void openSignIn()
    {
        if (settingsContainer == null)
        {
            getMainActivity().showLogIn();
        }
        else
        {
            showUserInfo();
        }
    }

    @Override
    public void appVersionClicked()
    {
        // After unlocking, every later tap also takes this branch and refreshes the adapter again.
        if (counter >= 5 || isApiInfoEnabled())
        {
            apiInfoEnabled = true;
            adapter.update();
        }
        else
        {
            counter++;
        }
    }

    @Override
    public void showChangeUriDialog()
    {
        // Uses the activity's fragment manager, so the dialog is hosted by the activity rather
        // than as a child of this fragment.
        new ChangeUriDialog().show(getActivity().getSupportFragmentManager(), "[ChangeUriDialog]");
    }

    @Override
    public void openSendMessage()
    {
        getMainActivity().showContactForm();
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns true only for the devices row while a DEVICES_TAG child exists, or the login row
     * while a USER_TAG child exists. Every other row gets false.
     */
    @Override
    public boolean isSelected(SettingsAdapter.Item item)
    {
        Fragment devicesFragment = getChildFragmentManager().findFragmentByTag(DEVICES_TAG);
        Fragment userFragment = getChildFragmentManager().findFragmentByTag(USER_TAG);

        if (devicesFragment != null && item == SettingsAdapter.Item.AccountDevices)
        {
            return true;
        }
        if (userFragment != null && item == SettingsAdapter.Item.AccountLogin)
        {
            return true;
        }

        return false;
    }

    @Override
    public void showUserInfo()
    {
        replaceFragment(UserFragment_.builder().build(), USER_TAG);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean isApiInfoEnabled()
    {
        return apiInfoEnabled;
    }

    @Override
    public boolean isAdultLockBusy()
    {
        // Busy while either the details or a PIN operation is loading.
        return subscriberDetailManager.isLoading() || parentPinManager.isLoading();
    }

    /**
     * Returns false until details are loaded, and otherwise follows the subscriber's parental
     * control flag.
     */
    @Override
    public boolean isAdultLockActive()
    {
        if (subscriberDetailManager.hasDetails())
        {
            return subscriberDetailManager.getSubscriberDetail().isParentalControlEnabled();
        }
        else
        {
            return false;
        }
    }

    /**
     * The checks run in order. A tap is ignored while details load. Without details, it starts a
     * load and returns, so the user must tap again. Turning an active lock off needs the parent
     * PIN, and subscriber details are reloaded afterwards. Turning it on goes straight to the PIN
     * manager.
     */
    @Override
    public void toggleAdultControl()
    {
        log("Toggle: isAdultLockSet " + isAdultLockSet());
        log("Toggle: hasDetails " + subscriberDetailManager.hasDetails());
        log("Toggle: isAdultLockActive " + isAdultLockActive());
        log("Toggle: isAdultLockBusy " + isAdultLockBusy());
        log("Toggle: ");

        if (subscriberDetailManager.isLoading())
        {
            return;
        }

        if (!subscriberDetailManager.hasDetails())
        {
            // reload details
            subscriberDetailManager.load();
            return;
        }

        if (!isAdultLockSet())
        {
            // adult control is not set
            return;
        }

        if (isAdultLockActive())
        {
            // need to confirm pin
            getMainActivity().showParentPin(ParentPinFragment.PostAction.reloadSubscriberDetails);
        }
        else
        {
            // enable
            parentPinManager.enableAdultLock();
        }
    }

    @Override
    public boolean isAdultLockSet()
    {
        return !subscriberDetailManager.isLoading() && subscriberDetailManager.hasDetails();
    }

    /**
     * Joins the packet entries with ", " and drops null entries, so A, null, B gives "A, B".
     * Returns null while loading, without details, or when there is no packet list.
     */
    @Override
    public String getPacketName()
    {
        if (!subscriberDetailManager.isLoading() && subscriberDetailManager.hasDetails())
        {
            if (subscriberDetailManager.getSubscriberDetail().getPackets() == null)
            {
                return null;
            }
            return Joiner.on(", ").skipNulls().join(subscriberDetailManager.getSubscriberDetail().getPackets());
        }
        else
        {
            return null;
        }
    }

    @Override
    public boolean isHideUnavailableSet()
    {
        // True only when neither manager is loading and details are present.
        return !subscriberDetailManager.isLoading() && !hideUnavailableManager.isLoading() && subscriberDetailManager.hasDetails();
    }

    /**
     * Reports false while the hide setting is loading, so callers see it as off during a change.
     */
    @Override
    public boolean isHideUnavailableActive()
    {
        return !hideUnavailableManager.isLoading()
                ? hideUnavailableManager.isHideUnavailable()
                : false;
    }

    @Override
    public boolean isHideUnavailableBusy()
    {
        return subscriberDetailManager.isLoading() || hideUnavailableManager.isLoading();
    }

    /**
     * Only forwards the request. The list is refreshed by the bus handlers above, not here.
     */
    @Override
    public void setHideUnavailable(boolean enable)
    {
        hideUnavailableManager.hideUnavailable(enable);
    }
}
