/*
 * Unchecked exception that carries a failure Type and, when the server sent a JSON error body, a
 * normalized error code, a display message and per-field errors. The body-taking constructor
 * parses code or name, message, and an errors array of code/field pairs, lowercasing codes and
 * turning underscores into dots. Parse failures are swallowed, so a malformed body still yields
 * the exception. getMessage returns the code rather than the cause's text, and getErrorsFor lets
 * callers look up the codes for one field.
 */
package pl.prilatro.obvolor.portal.network;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ApiException extends RuntimeException {

    private final Type type;
    /**
     * Null when built by the (Type, Exception) constructor, otherwise a list that may be empty;
     * hasErrors and getErrorsFor both allow for null.
     */
    List<ServerError> errors;
    private String displayMessage;
    private String code;

    @Override
    public String toString() {
        return "ApiException" +
                "(code=" + code +
                ", displayMessage=" + getDisplayMessage() +
                ", errors=" + getErrors() +
                ", type=" + getType() +
                ")";
    }

    /**
     * errors is created before parsing, so it is never null here and entries added before a JSON
     * failure are kept.
     */
    public ApiException(Type type, Exception e, String body) {
        this(type, e);
        this.errors = Lists.newArrayList();
        try {
            Timber.i("Parse errors...");
            parseErrors(body);
        } catch (Exception e1) {
            // ignore
        }
    }

    /**
     * The code is stored exactly as given, without the normalization applied to parsed codes, and
     * the cause is a fresh RuntimeException.
     */
    public ApiException(Type type, String error) {
        this(type, new RuntimeException());

        this.errors = Lists.newArrayList();
        this.code = error;
    }

    /**
     * name is read after code, so it wins when both keys are present, and message is only taken
     * together with name; for example, name INVALID_PIN gives the code invalid.pin.
     */
    private void parseErrors(String body) throws JSONException {
        JSONObject o = new JSONObject(body);
        if (o.has("code") && !o.isNull("code")) {
            code = translateError(o.optString("code"));
        }
        if (o.has("name") && !o.isNull("name")) {
            code = translateError(o.optString("name"));
            if (o.has("message") && !o.isNull("message")) {
                displayMessage = o.optString("message");
            }
        }
        if (code != null) {
            code = code.toLowerCase().replace("_", ".");
        }
        if (o.has("errors") && !o.isNull("errors")) {
            JSONArray a = o.getJSONArray("errors");
            for (int i = 0; i < a.length(); i++) {
                JSONObject ao = a.getJSONObject(i);
                // optString yields an empty string for a missing code or field, so each array
                // entry still adds one ServerError.
                String code = translateError(ao.optString("code"));
                String field = ao.optString("field");
                errors.add(new ServerError(code, field));
            }
        }
    }

    private String translateError(String error) {
        if (error == null) {
            return null;
        }

        return error.toLowerCase().replace("_", ".");
    }

    /**
     * Returns the parsed or given code, so it is null when none was found, even if the cause has a
     * message.
     */
    @Override
    public String getMessage() {
        return code;
    }

    public String getDisplayMessage() {
        return displayMessage;
    }

    public boolean hasErrorsFor(String field) {
        return !getErrorsFor(field).isEmpty();
    }

    /**
     * field must not be null, since equals is called on it; the matches are copied into a new set,
     * so repeated codes for one field collapse to one.
     */
    public Set<String> getErrorsFor(final String field) {
        if (errors == null) {
            return Sets.newHashSet();
        }
        return Sets.newHashSet(Iterables.transform(Iterables.filter(errors, new Predicate<ServerError>() {
            @Override
            public boolean apply(ServerError serverError) {
                return field.equals(serverError.getField());
            }
        }), new Function<ServerError, String>() {
            @Override
            public String apply(ServerError input) {
                return input.getMessage();
            }
        }));
    }

    public List<ServerError> getErrors() {
        return errors;
    }

    public boolean hasErrors() {
        return errors != null && errors.size() > 0;
    }

    public Type getType() {
        return type;
    }

    /**
     * Each of the other constructors passes through this one, so every ApiException is logged once
     * at error level when created.
     */
    public ApiException(Type type, Exception e) {
        super(e);
        this.type = type;
        Timber.e("REST ERROR: " + type + ", " + e.getMessage());
    }

    /**
     * Non-static inner class, so each instance holds a reference to its enclosing ApiException;
     * message holds the normalized code.
     */
    public class ServerError {
        final String message;
        final String field;

        @Override
        public String toString() {
            return "ApiException.ServerError" +
                    "(message=" + getMessage() +
                    ", field=" + getField() +
                    ")";
        }

        public ServerError(String message, String field) {
            this.message = message;
            this.field = field;
        }

        public String getMessage() {
            return message;
        }

        public String getField() {
            return field;
        }
    }

    public enum Type {
        Unauthorized, Unknown, Network, NotFound, Server, NoNetwork;
    }
}
