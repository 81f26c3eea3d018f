/*
 * Holds shared tracking settings. These are the query parameter names that Session puts into its
 * init and events request URLs, the separators that pack events into one payload string, the
 * endpoint file names appended to the configured endpoint URL, and the limits on payload size and
 * request retries.
 */
package pl.obvolor.player.tracker;

public interface Constants {

    /**
     * Event.toString joins one event's fields with this separator, and Session.collectEvents joins
     * whole events with the event separator, for example "0,12,40,;2,20,41,".
     */
    String FIELD_SEPARATOR = ",";
    String EVENT_SEPARATOR = ";";

    String SESSION_ID = "sessionId";
    String DEVICE_ID = "deviceId";
    String CUSTOMER_ID = "customerId";
    String URL = "url";
    String RENDERER_TYPE = "rendererType";
    String PLATFORM = "platform";
    String TERMINAL = "terminal";
    String PLAYER_VERSION = "playerVersion";
    String OS = "os";
    String OS_VERSION = "osVersion";
    String MAKER = "maker";
    String AGENT = "agent";
    String AGENT_VERSION = "agentVersion";
    String VERSION = "version";
    String MIME_TYPE = "mimeType";
    String DURATION = "duration";
    String SESSION_DURATION = "sessionDuration";
    String EVENTS = "events";
    String SUBSCRIBER_ID = "subscriberId";
    String PRODUCT_ID = "productId";
    String REFERRER = "referrer";

    String TRACKDB_VERSION = "V1";

    /**
     * Session.collectEvents flushes its buffer before an appended event and its separator would
     * push the payload past this many characters.
     */
    @SuppressWarnings("unused")
    int MAX_EVENTS_PAYLOAD_LENGTH = 1024;
    @SuppressWarnings("unused")
    int SESSION_ID_MAX_LENGTH = 32;
    int DELAY_BETWEEN_ATTEMPTS = 6;
    /**
     * Session.request tries the init request at most this many times in a row before giving up.
     */
    int MAX_ATTEMPTS = 5;

    boolean SEND_EMPTY_EVENTS = false;

    String INIT_ENDPOINT_URL = "init.gif";
    String EVENTS_ENDPOINT_URL = "events.gif";
}
