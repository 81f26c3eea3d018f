/*
 * Lists the user's devices from the shared DevicesProvider, each in a row that can be swiped right
 * to reveal a remove button. Pressing remove shows a placeholder at once and passes the device's
 * uid to the provider. Opening a row posts CloseExcept with its uid on the event bus, and every
 * subscribed row showing another device closes its swipe. The current device, whose id is read
 * once after injection, and active devices cannot be swiped. Call update after the provider's data
 * changes.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import carbon.widget.TextView;

import com.daimajia.swipe.SwipeLayout;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.DevicesProvider;
import pl.prilatro.obvolor.portal.managers.LoginManager;
import pl.prilatro.obvolor.portal.models.Device;
import pl.prilatro.obvolor.portal.utils.AndroidUtils;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;

@EBean
public class DevicesAdapter extends RecyclerView.Adapter<DevicesAdapter.ViewHolder> {
    @Bean
    protected DevicesProvider devicesProvider;
    @Bean
    protected LoginManager loginManager;
    @Bean
    protected Strings strings;
    @Bean
    protected EventBus bus;
    @RootContext
    protected Context context;

    /**
     * Id of the device running the app, compared with each bound uid. It must be non-null before
     * the first bind, since bind calls equals on it.
     */
    private String thisDeviceUid;

    /**
     * Runs after the beans and the context are filled, because getDeviceId needs the context.
     */
    @AfterInject
    protected void setup() {
        thisDeviceUid = AndroidUtils.getDeviceId(context);
    }

    /**
     * Redraws every row from the provider, with no finer-grained change notices.
     */
    public void update() {
        notifyDataSetChanged();
    }

    private void removeClicked(Device device) {
        devicesProvider.remove(device.getUid());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.device, viewGroup, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        Device device = devicesProvider.getDevice(i);
        viewHolder.device = device;

        String osVersion = device.getOsVersion();
        // For example, "Android" with "11" becomes "Android 11", and a missing OS with "11"
        // becomes " 11".
        String osVersionText = TextUtils.isEmpty(osVersion) ? "" : " " + osVersion;

        String os = device.getOs();
        if (TextUtils.isEmpty(os)) {
            os = "";
        }

        os += osVersionText;
        viewHolder.os.setText(os);

        viewHolder.date.setText("od: " + strings.formatFullDate(device.getCreatedAt()));
        viewHolder.name.setText(device.getName());
        viewHolder.lastLogin.setText(strings.formatFullDate(device.getLastLoggedAt()));

        switch (device.getPlatform()) {
            case "BROWSER": {
                viewHolder.type.setImageResource(R.drawable.ic_browser);
                break;
            }

            default: {
                viewHolder.type.setImageResource(R.drawable.ic_mobile);
                break;
            }
        }

        // INVISIBLE keeps the placeholder's space in the layout. Once onClick shows it, it stays
        // until a later bind finds the device no longer being removed.
        viewHolder.removePlaceholder.setVisibility(devicesProvider.isRemoving(device.getUid()) ? View.VISIBLE : View.INVISIBLE);

        // the current device and active devices cannot be swiped away
        viewHolder.swipeLayout.setRightSwipeEnabled(
                !thisDeviceUid.equals(device.getUid()) && !device.isActive());
    }


    @Override
    public int getItemCount() {
        return devicesProvider.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView name;
        private final TextView date;
        private final ImageView type;
        private final TextView lastLogin;
        private final TextView os;
        private final View removePlaceholder;
        private final SwipeLayout swipeLayout;
        private Device device;

        public ViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            date = (TextView) itemView.findViewById(R.id.date);
            type = (ImageView) itemView.findViewById(R.id.type);
            lastLogin = (TextView) itemView.findViewById(R.id.last_login);
            os = (TextView) itemView.findViewById(R.id.os);
            removePlaceholder = itemView.findViewById(R.id.removePlaceholder);
            View removeView = itemView.findViewById(R.id.remove);
            removeView.setOnClickListener(this);

            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipeLayout);
            // Only the right swipe is ever possible, and each bind turns it on or off.
            swipeLayout.setLeftSwipeEnabled(false);
            SwipeLayout.SwipeListener swipeListener = new SwipeLayout.SwipeListener() {
                // The posted uid is read from the device this holder shows at the moment the swipe
                // begins.
                @Override
                public void onStartOpen(SwipeLayout layout) {
                    // close the other open rows
                    bus.post(new CloseExcept(device.getUid()));
                }

                @Override
                public void onOpen(SwipeLayout layout) {

                }

                @Override
                public void onStartClose(SwipeLayout layout) {

                }

                @Override
                public void onClose(SwipeLayout layout) {

                }

                @Override
                public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

                }

                @Override
                public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

                }
            };
            swipeLayout.addSwipeListener(swipeListener);
            // Every attached holder subscribes, so one CloseExcept post reaches all rows on screen.
            bus.registerWhileAttached(itemView, this);
        }

        @Override
        public void onClick(View view) {
            // The placeholder is shown at once rather than waiting for isRemoving to report true
            // at the next bind.
            removePlaceholder.setVisibility(View.VISIBLE);
            removeClicked(device);
        }

        @Subscribe
        public void onEvent(CloseExcept except) {
            // A holder that has not been bound yet has no device and ignores the event.
            if (device == null) return;
            // The row that posted receives its own event and stays open because the uid matches;
            // the others close smoothly.
            if (!except.getUid().equals(device.getUid())) {
                swipeLayout.close(true);
            }
        }
    }

    /**
     * A private bus event holding the uid of the row being opened; only code inside this class can
     * declare a subscriber for it.
     */
    private class CloseExcept {
        private String uid;

        public CloseExcept(String uid) {
            this.uid = uid;
        }

        public String getUid() {
            return uid;

        }
    }
}
