// Stand-in for Firebase Cloud Messaging's RemoteMessage, built from a map of the push's fields: the keys
// from, to, message_id, message_type, collapse_key, sent_time and ttl are the message's own, keys
// "notification.<name>" (title, body, icon, tag, click_action, body_loc_key, body_loc_args,
// title_loc_args; args comma-separated) make its Notification, every other key is a data field.
package com.google.firebase.messaging;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteMessage {
    public static final String NOTIFICATION_PREFIX = "notification.";
    private static final List<String> OWN_KEYS = Arrays.asList("from", "to", "message_id", "message_type",
            "collapse_key", "sent_time", "ttl");

    private final Map<String, String> own = new HashMap<>();
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Map<String, String> fields) {
        Map<String, String> notificationFields = new HashMap<>();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            String key = e.getKey();
            if (key.startsWith(NOTIFICATION_PREFIX))
                notificationFields.put(key.substring(NOTIFICATION_PREFIX.length()), e.getValue());
            else if (OWN_KEYS.contains(key))
                own.put(key, e.getValue());
            else
                data.put(key, e.getValue());
        }
        notification = notificationFields.isEmpty() ? null : new Notification(notificationFields);
    }

    public String getFrom() {
        return own.get("from");
    }

    public String getTo() {
        return own.get("to");
    }

    public String getMessageId() {
        return own.get("message_id");
    }

    public String getMessageType() {
        return own.get("message_type");
    }

    public String getCollapseKey() {
        return own.get("collapse_key");
    }

    public long getSentTime() {
        String v = own.get("sent_time");
        // A value that is not a number throws NumberFormatException here and in getTtl. The
        // library logs such a value and returns 0.
        return v == null ? 0 : Long.parseLong(v);
    }

    public int getTtl() {
        String v = own.get("ttl");
        return v == null ? 0 : Integer.parseInt(v);
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    @Override
    public String toString() {
        return "RemoteMessage" + own + " data=" + data + " notification=" + notification;
    }

    public static class Notification {
        private final Map<String, String> fields;

        Notification(Map<String, String> fields) {
            this.fields = fields;
        }

        public String getTitle() {
            return fields.get("title");
        }

        public String getBody() {
            return fields.get("body");
        }

        public String getIcon() {
            return fields.get("icon");
        }

        public String getTag() {
            return fields.get("tag");
        }

        public String getClickAction() {
            return fields.get("click_action");
        }

        public String getBodyLocalizationKey() {
            return fields.get("body_loc_key");
        }

        public String[] getBodyLocalizationArgs() {
            return args("body_loc_args");
        }

        public String[] getTitleLocalizationArgs() {
            return args("title_loc_args");
        }

        private String[] args(String key) {
            String v = fields.get(key);
            // This splits on every comma and trims nothing, so "a, b" gives "a" and " b", and an
            // empty value gives one empty argument. The library reads these arguments as a JSON
            // array.
            return v == null ? null : v.split(",");
        }

        @Override
        public String toString() {
            return "Notification" + fields;
        }
    }
}
