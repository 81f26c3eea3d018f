/*
 * Holds tracking session data and custom parameters. It serializes itself to JSON after giving the
 * URL a scheme if it lacks one.
 */
package pl.prilatro.obvolor.portal.models;

import android.net.Uri;
import android.text.TextUtils;

import com.google.common.collect.Maps;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import lombok.Getter;
import pl.prilatro.obvolor.portal.utils.ToStringHelper;

public class Tracking {

    @Getter
    private String sessionId;

    @Getter
    private String url;

    @Getter
    private Integer contentId;

    @Getter
    private Integer customerId;
    @Getter
    private Integer subscriberId;
    @Getter
    private JsonObject customData;

    @Override
    public String toString() {
        return "Tracking(url=" + getUrl() + ", sessionId=" + getSessionId() + ", customerId=" + getCustomerId()
                + ", subscriberId=" + getSubscriberId() + ", contentId=" + getContentId() + ", customData="
                + getCustomData() + ")";
    }

    public Map<String, String> getCustomParams() {
        Map<String, String> params = Maps.newHashMap();
        if (customData == null) return params;
        for (Map.Entry<String, JsonElement> entry : customData.entrySet()) {
            // getAsString throws for object, array or JSON null values, so customData must hold
            // only primitive values.
            params.put(entry.getKey(), entry.getValue().getAsString());
        }
        return params;
    }

    public String serialize() {
        if (url != null) {
            Uri uri = Uri.parse(url);
            if (TextUtils.isEmpty(uri.getScheme())) {
                url = TextUtils.isEmpty(uri.getAuthority()) ? "http://" + url
                        : uri.buildUpon().scheme("http").build().toString();
            }
        }
        return ToStringHelper.toJson(this);
    }

}
