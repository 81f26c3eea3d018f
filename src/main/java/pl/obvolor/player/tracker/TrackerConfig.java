/*
 * Holds the device, player and session descriptors that go with tracking, and round-trips them
 * through Gson JSON. create fills the device fields from Build and Settings.Secure and takes the
 * player version from ObvoLorPlayer; the chained setters then add or override values. toJson and
 * fromJson reflect over the fields directly, so any field added here also appears in the JSON.
 */
package pl.obvolor.player.tracker;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.google.gson.GsonBuilder;

import java.util.Map;

import pl.obvolor.player.ObvoLorPlayer;

public class TrackerConfig {
    protected int customerId;
    private int productId;
    protected String sessionId;
    protected String subscriberId;
    protected String deviceId;
    protected String platform;
    protected String playerVersion;
    protected String os;
    protected String osVersion;
    protected String maker;
    protected String agent;
    protected String mimeType;
    protected Terminal terminal;
    protected String endpointUrl;
    protected String agentVersion;
    protected String url;
    protected Map<String, String> customData;

    public int getCustomerId() {
        return customerId;
    }

    public int getProductId() {
        return productId;
    }

    public TrackerConfig() {
    }

    public static TrackerConfig create(Context context) {
        TrackerConfig trackerConfig = new TrackerConfig();

        // Example: a manufacturer " aCME " becomes "Acme", and formatModel then strips "ACME" from
        // a model "ACME X1", leaving "X1".
        String makerFirstUpper = toFirstLetterUpperCase(Build.MANUFACTURER);
        String agent = formatModel(Build.MODEL, makerFirstUpper);

        trackerConfig.agent = agent;
        trackerConfig.os = "Android";
        trackerConfig.deviceId = getDeviceId(context);
        trackerConfig.maker = makerFirstUpper;
        trackerConfig.platform = "ANDROID";
        trackerConfig.osVersion = Build.VERSION.RELEASE;
        trackerConfig.playerVersion = ObvoLorPlayer.getLibraryVersion();

        return trackerConfig;
    }

    /**
     * A null argument keeps any earlier subscriber id; otherwise the number is stored as its
     * decimal string.
     */
    public TrackerConfig setSubscriberId(Integer subscriberId) {
        if (subscriberId != null)
            this.subscriberId = Integer.toString(subscriberId);
        return this;
    }

    public TrackerConfig setCustomData(Map<String, String> customData) {
        this.customData = customData;
        return this;
    }

    public TrackerConfig setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    public TrackerConfig setProductId(int productId) {
        this.productId = productId;
        return this;
    }

    public TrackerConfig setCustomerId(int customerId) {
        this.customerId = customerId;
        return this;
    }

    public TrackerConfig setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public TrackerConfig setTerminal(Terminal terminal) {
        this.terminal = terminal;
        return this;
    }

    public TrackerConfig setUrl(String url) {
        this.url = url;
        return this;
    }

    public TrackerConfig setSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    public TrackerConfig setEndpointUrl(String endpointUrl) {
        this.endpointUrl = endpointUrl;
        return this;
    }

    public TrackerConfig setPlatform(String platform) {
        this.platform = platform;
        return this;
    }

    public TrackerConfig setPlayerVersion(String playerVersion) {
        this.playerVersion = playerVersion;
        return this;
    }

    public TrackerConfig setOs(String os) {
        this.os = os;
        return this;
    }

    public TrackerConfig setOsVersion(String osVersion) {
        this.osVersion = osVersion;
        return this;
    }

    public TrackerConfig setMaker(String maker) {
        this.maker = maker;
        return this;
    }

    public TrackerConfig setAgent(String agent) {
        this.agent = agent;
        return this;
    }

    public TrackerConfig setAgentVersion(String agentVersion) {
        this.agentVersion = agentVersion;
        return this;
    }

    private static String getDeviceId(Context context) {
        // Reads the platform's ANDROID_ID secure setting for this device.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Trims the input, then uppercases the first character and lowercases the rest, so "aCME"
     * gives "Acme"; null comes back as null, and input that is blank after trimming comes back
     * empty.
     */
    private static String toFirstLetterUpperCase(String input) {
        if (input == null) {
            return input;
        }
        input = input.trim();
        if (input.length() == 1) {
            return input.toUpperCase();
        } else if (input.length() >= 2) {
            return input.substring(0, 1).toUpperCase() + input.substring(1).toLowerCase();
        }
        return input;
    }

    /**
     * Removes the maker name from the model in exactly three casings (as given, all lower and all
     * upper), then trims leftover spaces; any other casing stays in the model.
     */
    private static String formatModel(String model, String make) {
        return model.replace(make, "").replace(make.toLowerCase(), "").replace(make.toUpperCase(), "").trim();
    }

    public String toJson() {
        // Gson writes every non-static field, private and protected alike, with pretty printing,
        // and leaves null fields out by default.
        return new GsonBuilder().setPrettyPrinting().create().toJson(this);
    }

    public static TrackerConfig fromJson(String json) {
        // Gson fills fields straight from the JSON keys, so the values set by create are not
        // applied; a field missing from the JSON stays null or 0.
        return new GsonBuilder().setPrettyPrinting().create().fromJson(json, TrackerConfig.class);
    }

    public enum Terminal {
        /**
         * Each constant carries an upper-case name that toString returns, but Gson, lacking a
         * SerializedName annotation, writes the constant name such as Phone instead.
         */
        Phone("PHONE"), Tablet("TABLET");

        private final String name;

        Terminal(String s) {
            name = s;
        }

        /**
         * Case-sensitive match against the upper-case form, so "PHONE" matches Phone but "Phone"
         * does not; null gives false.
         */
        public boolean equalsName(String otherName) {
            return otherName != null && name.equals(otherName);
        }

        @Override
        public String toString() {
            return this.name;
        }

    }
}
