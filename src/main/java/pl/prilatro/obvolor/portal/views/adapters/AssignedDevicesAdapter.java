/*
 * Lists the devices assigned to the account below one header row that holds the provider's limit
 * text. Position 0 is always the header, and positions 1..n map to provider devices 0..n-1, so the
 * item count is the provider count plus one. Each row shows a display name, a platform icon and
 * the date the device was added. Each row also has a remove button that hands the device to the
 * provider. While registered on the bus, rows re-check the provider after each removal event and
 * show a placeholder while that device is being removed.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.AssignedDevicesManager;
import pl.prilatro.obvolor.portal.models.Device;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;

@EBean
public class AssignedDevicesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    @Bean
    protected Strings strings;
    @Bean
    protected EventBus bus;

    private AssignedDeviceProvider provider;


    /**
     * The returned ordinal comes back to onCreateViewHolder as i, which maps it to the enum
     * through values().
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return ViewType.Header.ordinal();
        } else {
            return ViewType.Row.ordinal();
        }
    }

    public void setProvider(AssignedDeviceProvider provider) {
        this.provider = provider;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        switch (ViewType.values()[i]) {
            case Header: {
                View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.device_limit_header, viewGroup, false);
                return new HeaderViewHolder(view);
            }
            case Row: {
                View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.device_limit_row, viewGroup, false);
                return new RowViewHolder(view);
            }
        }

        // Java needs a return or throw after a switch that has no default; an i outside the enum's
        // range already fails in values()[i].
        throw new RuntimeException("unknown view type " + i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).text.setText(provider.getLimitText());

        } else if (holder instanceof RowViewHolder) {
            RowViewHolder rowViewHolder = (RowViewHolder) holder;
            // position 0 is the header, so rows are shifted by one
            Device device = provider.getDevice(position - 1);
            rowViewHolder.setDevice(device);
            String name = device.getName();

            // With no name, one is built from the agent, agent version, OS and OS version. For
            // example, "Chrome", "90", "Windows", "10" gives "Chrome 90 (Windows 10)", while a
            // missing OS and OS version give "Chrome 90 ()".
            if (TextUtils.isEmpty(name)) {
                String agent = device.getAgent();

                if (!TextUtils.isEmpty(device.getAgentVersion())) {
                    agent += " " + device.getAgentVersion();
                }

                String osVersion = device.getOsVersion();
                String osVersionText = "";

                if (!TextUtils.isEmpty(osVersion)) {
                    osVersionText = " " + osVersion;
                }

                String os = device.getOs();

                if (TextUtils.isEmpty(os)) {
                    os = "";
                }

                name = agent + " (" + os + osVersionText + ")";
            }

            rowViewHolder.name.setText(name);

            // A String switch throws NullPointerException on a null platform; any value other than
            // "BROWSER" gets the mobile icon.
            switch (device.getPlatform()) {
                case "BROWSER": {
                    rowViewHolder.image.setImageResource(R.drawable.ic_browser);
                    break;
                }

                default: {
                    rowViewHolder.image.setImageResource(R.drawable.ic_mobile);
                    break;
                }
            }


            // The text is cleared when there is no date, so a recycled row does not keep the
            // previous device's date.
            if (device.getCreatedAt() == null) {
                rowViewHolder.info.setText("");
            } else {
                rowViewHolder.info.setText("Dodano: " + strings.formatDayDate(device.getCreatedAt()));
            }

            // The holder may still show the removal state of the device it held before, so that
            // state is refreshed for the new device.
            rowViewHolder.updateRemovalState();

        } else {
            throw new RuntimeException("unsupported holder " + holder);
        }
    }

    @Override
    public int getItemCount() {
        return provider.getCount() + 1;
    }

    public class RowViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView name;
        private final TextView info;
        private final ImageView image;
        private final View removePlaceholder;
        private Device device;

        public RowViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            info = (TextView) itemView.findViewById(R.id.info);
            image = (ImageView) itemView.findViewById(R.id.image);
            removePlaceholder = itemView.findViewById(R.id.remove_placeholder);
            View removeView = itemView.findViewById(R.id.remove);
            removeView.setOnClickListener(this);
            // Registers this holder with the bus through registerWhileAttached, so its @Subscribe
            // method below can receive ItemRemoved events.
            bus.registerWhileAttached(itemView, this);
        }


        /**
         * Every subscribed row re-reads its own device's state for any removal event, without
         * checking which device the event names.
         */
        @Subscribe
        public void onEvent(AssignedDevicesManager.ItemRemoved itemRemoved) {
            updateRemovalState();
        }


        private void updateRemovalState() {
            removePlaceholder.setVisibility(provider.isRemoving(device.getUid()) ? View.VISIBLE : View.GONE);
        }

        public void setDevice(Device device) {
            this.device = device;
        }

        @Override
        public void onClick(View view) {
            // This only asks the provider; the placeholder shows once isRemoving reports true at
            // the next bind or ItemRemoved event.
            provider.remove(device);
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.text);
        }
    }

    /**
     * Positions passed to getDevice are already shifted past the header, so they run from 0 to
     * getCount() - 1.
     */
    public interface AssignedDeviceProvider {
        int getCount();

        Device getDevice(int position);

        void remove(Device device);

        boolean isRemoving(String uid);

        String getLimitText();
    }

    private enum ViewType {
        Header,
        Row;
    }
}
