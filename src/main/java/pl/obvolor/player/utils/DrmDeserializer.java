/*
 * Builds a JSONDrm from the WIDEVINE member, which may be JSON null, a plain string, or an object
 * whose src member holds the string.
 */
package pl.obvolor.player.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import pl.obvolor.player.models.JSONDrm;

public class DrmDeserializer implements JsonDeserializer<JSONDrm> {

	private static final Gson gson = new GsonBuilder().create();
	
	@Override
	public JSONDrm deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
		String drmUrl;
		JsonElement widevineJson = json.getAsJsonObject().get("WIDEVINE");
		
		if (widevineJson.isJsonNull()) {
			drmUrl = null;
		} else {
			try {
				drmUrl = widevineJson.getAsString();
			} catch (UnsupportedOperationException e) {
				drmUrl = widevineJson.getAsJsonObject().get("src").getAsString();
			}
		}
		
		return new JSONDrm(drmUrl);
	}
}
