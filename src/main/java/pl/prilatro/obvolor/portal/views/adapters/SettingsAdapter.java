/*
 * Drives the settings list. update fills an ordered list of Item values, getItemViewType maps each
 * value to a holder type, and onBindViewHolder fills that holder from the SettingsListener,
 * LoginManager and RecordingsManager. It also wires clicks and switch changes back to the
 * listener. Holder creation and the shared type constants come from ListAdapter, except for the
 * login row, which this class inflates itself. The listener must be set before rows bind, because
 * the switch, login and action rows use it. Calling update again rebuilds the list and refreshes
 * all rows.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.google.common.collect.Lists;

import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.sharedpreferences.Pref;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.contract.Protocol;
import pl.prilatro.obvolor.portal.managers.LoginManager;
import pl.prilatro.obvolor.portal.managers.PreferencesManager_;
import pl.prilatro.obvolor.portal.managers.RecordingsManager;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.StyledSwitchImpl;

import timber.log.Timber;

@EBean
public class SettingsAdapter extends ListAdapter {

    @Bean protected EventBus bus;

    @Bean protected RecordingsManager recordingsManager;

    /**
     * Must differ from the view types that ListAdapter defines, because onCreateViewHolder checks
     * this value first and would otherwise take over a parent type.
     */
    private static final int TYPE_LOGIN_INFO = 1001;

    /**
     * Row kinds. Only the ones that update adds appear in the list, in the order they are added;
     * getItemViewType and onBindViewHolder still handle the others.
     */
    public enum Item {
        HeaderAccount, AccountLogin,
        AccountDevices,
        HeaderInformation, InformationVersion, InformationProtocol,
        HeaderApiUrl, ApiUrl, SendMessage,
        PinControl,
        UnavailableVisibilityControl,
        StbInfo}

    /**
     * Backing list for positions; getItemCount, getItemViewType and onBindViewHolder all index
     * into it.
     */
    private final List<SettingsAdapter.Item> items = Lists.newArrayList();

    @RootContext protected Activity activity;
    @RootContext protected Context context;
    @Bean protected ToastUtils toastUtils;
    @Bean protected Strings strings;
    @Bean protected LoginManager loginManager;
    @Bean protected RestClient restClient;
    @Pref protected PreferencesManager_ preferencesManager;
    protected SettingsListener settingsListener;

    @AfterInject
    protected void setup() {
        // Runs after injection, so the adapter holds its six rows as soon as it is built.
        update();
    }

    public void update() {
        // Clearing first keeps repeated calls from duplicating rows; the whole list is then
        // reported as changed.
        items.clear();
        items.add(Item.AccountLogin);
        items.add(Item.PinControl);
        items.add(Item.UnavailableVisibilityControl);
        items.add(Item.AccountDevices);
        items.add(Item.SendMessage);
        items.add(Item.StbInfo);
        notifyDataSetChanged();
    }

    public void setSettingsListener(SettingsListener settingsListener) {
        this.settingsListener = settingsListener;
    }

    private boolean isApiInfoEnabled() {
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        // Several items can share a type and therefore a holder layout; for example, SendMessage
        // and AccountDevices both use TYPE_ACTION.
        switch (items.get(position)) {
            case HeaderAccount:
            case HeaderApiUrl:
            case HeaderInformation:
                return TYPE_HEADER;
            case AccountLogin:
                return TYPE_LOGIN_INFO;
            case InformationProtocol:
            case InformationVersion:
                return TYPE_INFO;
            case ApiUrl:
            case SendMessage:
            case AccountDevices:
                return TYPE_ACTION;
            case PinControl:
            case UnavailableVisibilityControl:
                return TYPE_SWITCH;
            case StbInfo:
                return TYPE_PENDING_INFO;
            default:
                throw new IllegalArgumentException("unsupported view type at " + position + " " + items.get(position));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final SettingsAdapter.Item item = items.get(position);
        switch (item) {
            case HeaderInformation:
                ((HeaderHolder) holder).setText(R.string.information);
                break;
            case HeaderAccount:
                ((HeaderHolder) holder).setText(R.string.account);
                break;
            case ApiUrl:
                ((ActionHolder) holder).setText(R.string.change_api_url);
                ((ActionHolder) holder).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showChangeUrlDialog();
                    }
                });
                break;
            case SendMessage:
                ((ActionHolder) holder).setText(R.string.contact_form);
                ((ActionHolder) holder).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        settingsListener.openSendMessage();
                    }
                });
                break;
            case InformationVersion:
                ((InfoHolder) holder).setText(R.string.app_version, getAppVersion());
                ((InfoHolder) holder).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        settingsListener.appVersionClicked();
                    }
                });
                break;
            case InformationProtocol:
                ((InfoHolder) holder).setText(R.string.proto_version, getSupportedApiVersion());
                break;
            case PinControl:
                SwitchHolder pinControl = (SwitchHolder) holder;
                pinControl.setText("Kontrola rodzicielska: ");
                // The checked state is applied only when the listener reports the lock as set;
                // otherwise the switch keeps whatever state it already had. In both cases this
                // happens before this bind's listener is attached.
                if (settingsListener.isAdultLockSet()) {
                    pinControl.setChecked(settingsListener.isAdultLockActive(), false);
                }
                // While the lock is busy, the switch is disabled and shows progress; it becomes
                // usable again only on a later bind.
                pinControl.setEnabled(!settingsListener.isAdultLockBusy());
                pinControl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                        final StyledSwitchImpl sw = (StyledSwitchImpl) buttonView;
                        // Every change, whether on or off, calls toggleAdultControl. Unchecking at
                        // time t toggles at once and rechecks the switch at t + 250 ms.
                        settingsListener.toggleAdultControl();
                        if (!isChecked) {
                            // Switch back on silently; the listener decides the final state
                            sw.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sw.setChecked(true, false);
                                }
                            }, 250);
                        }
                    }
                });
                pinControl.showProgress(settingsListener.isAdultLockBusy());
                break;
            case UnavailableVisibilityControl:
                SwitchHolder hideUnavailable = (SwitchHolder) holder;
                hideUnavailable.setText("Ukrywaj niedostępne kanały: ");
                // As with the pin switch, the checked state is applied only when the setting is
                // known, and before this bind's listener is attached.
                if (settingsListener.isHideUnavailableSet()) {
                    Timber.i("HUNA set to " + settingsListener.isHideUnavailableActive());
                    hideUnavailable.setChecked(settingsListener.isHideUnavailableActive(), false);
                } else {
                    Timber.i("HUNA dont set");
                }
                hideUnavailable.setEnabled(!settingsListener.isHideUnavailableBusy());
                hideUnavailable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        StyledSwitchImpl sw = (StyledSwitchImpl) buttonView;
                        // Unlike the pin switch, this one passes the new checked value straight to
                        // the listener and leaves the switch as the user set it.
                        settingsListener.setHideUnavailable(isChecked);
                    }
                });
                hideUnavailable.showProgress(settingsListener.isHideUnavailableBusy());
                break;
            case AccountDevices:
                ActionHolder actionHolder = (ActionHolder) holder;
                // The devices row is drawn as selected when the listener reports this item as
                // selected.
                actionHolder.setSelected(settingsListener.isSelected(item));
                actionHolder.setText(R.string.your_devices);
                actionHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        settingsListener.openDevicesList();
                    }
                });
                break;
            case AccountLogin:
                InfoHolder infoHolder = (InfoHolder) holder;
                View parenthese = infoHolder.itemView.findViewById(R.id.parenthese);
                String login = loginManager.getSavedLogin();
                // Builds the user line. With login "user1" and packet "Basic", the text becomes
                // "user1 (Basic" and the parenthese view is shown. With an empty or null packet
                // name, only the login is shown, and the parenthese view is hidden but keeps its
                // space.
                if (!TextUtils.isEmpty(settingsListener.getPacketName())) {
                    login += " (" + settingsListener.getPacketName();
                    parenthese.setVisibility(View.VISIBLE);
                } else {
                    parenthese.setVisibility(View.INVISIBLE);
                }
                infoHolder.setText("Użytkownik: ", login);
                break;
            case StbInfo:
                final PendingInfoHolder stbInfoHolder = (PendingInfoHolder) holder;
                // Visibility and progress come straight from RecordingsManager. The name falls
                // back to the no_stb string when there is no default recorder.
                stbInfoHolder.setVisible(recordingsManager.hasDefaultRecorder());
                stbInfoHolder.setProgressVisible(recordingsManager.isLoading());
                String stbName = strings.get(R.string.no_stb);
                if (recordingsManager.hasDefaultRecorder()) {
                    stbName = recordingsManager.getDefaultRecorderName();
                }
                stbInfoHolder.setText(R.string.stb_info, stbName);
                break;
            default:
                throw new IllegalArgumentException("unsupported view type " + item);
        }
    }

    private void showChangeUrlDialog() {
        settingsListener.showChangeUriDialog();
    }

    private String getSupportedApiVersion() {
        // Formats the protocol version as major.minor; for example, major 2 and minor 5 give
        // "2.5".
        return String.format("%d.%d", Protocol.SupportedApiVersionMajor, Protocol.SupportedApiVersionMinor);
    }

    private String getAppVersion() {
        try {
            // Reads versionName and versionCode of the app's own package, giving for example "1.4
            // (27)". On NameNotFoundException it prints the trace and returns null.
            PackageManager manager = activity.getPackageManager();
            PackageInfo info = manager.getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            return String.format("%s (%d)", info.versionName, info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        // Only the login row is inflated here, with its own layout; every other type goes to
        // ListAdapter's holder creation.
        switch (type) {
            case TYPE_LOGIN_INFO:
                return new InfoHolder(inflate(viewGroup, R.layout.listitem_login_info));
            default:
                return super.onCreateViewHolder(viewGroup, type);
        }
    }

    /**
     * Callbacks that the settings rows use: binding reads row and switch state through the is...
     * queries, and clicks and switch changes are reported through methods such as openDevicesList,
     * setHideUnavailable and toggleAdultControl.
     */
    public static interface SettingsListener {

        public void openDevicesList();

        public void showUserInfo();

        public void openSendMessage();

        public void openSignIn();

        public boolean isAdultLockSet();

        boolean isAdultLockActive();

        boolean isAdultLockBusy();

        boolean isHideUnavailableSet();

        boolean isHideUnavailableActive();

        void setHideUnavailable(boolean hideUnavailable);

        boolean isHideUnavailableBusy();

        boolean isSelected(Item item);

        boolean isApiInfoEnabled();

        void appVersionClicked();

        String getPacketName();

        void showChangeUriDialog();

        void toggleAdultControl();
    }

}
