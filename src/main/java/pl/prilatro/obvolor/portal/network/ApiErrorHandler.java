/*
 * Maps each RetrofitError raised by an ApiConnector call onto an ApiException whose Type callers
 * can branch on. Before mapping, it logs the error's message, kind, HTTP status and response body.
 * HTTP failures are classified by status code, network failures by whether the device currently
 * has a connection, and every other kind becomes Unknown. Only the 403, 400 and 500 cases pass the
 * body on, so only those exceptions carry parsed server error codes.
 */
package pl.prilatro.obvolor.portal.network;

import android.content.Context;

import java.lang.ref.SoftReference;

import org.apache.commons.io.IOUtils;

import pl.prilatro.obvolor.portal.utils.AndroidUtils;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;

import timber.log.Timber;

public class ApiErrorHandler implements ErrorHandler {

    /**
     * Held softly so the handler does not keep the Context alive, since the RestAdapter holds the
     * handler; the reference may be cleared, which the NETWORK case handles.
     */
    SoftReference<Context> contextSoftReference;

    public ApiErrorHandler(Context context) {
        this.contextSoftReference = new SoftReference<Context>(context);
    }

    /**
     * Reads the whole error body as text, and any failure, such as a null response on a network
     * error, yields null instead of throwing.
     */
    private String reToString(RetrofitError re) {
        try {
            return IOUtils.toString(re.getResponse().getBody().in());
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Throwable handleError(RetrofitError cause) {
        Timber.i("error message: " + cause.getMessage());
        Timber.i("error kind: " + cause.getKind());

        if (cause.getResponse() != null) {
            Timber.i("error http status: " + cause.getResponse().getStatus());
        }
        Timber.i("error localized message: " + cause.getLocalizedMessage());
        Timber.i("error success type: " + cause.getSuccessType());

        String body = reToString(cause);
        Timber.i("error response body: " + body);

        switch (cause.getKind()) {
            case HTTP:
                if (cause.getResponse().getStatus() == 401) { // unauthorized
                    return new ApiException(ApiException.Type.Unauthorized, cause);
                } else if (cause.getResponse().getStatus() == 404) { // not found
                    return new ApiException(ApiException.Type.NotFound, cause);
                } else if (cause.getResponse().getStatus() == 403) { // unauthorized
                    // Unlike 401, a 403 keeps the body, so the server's code and message can be
                    // read from the exception.
                    return new ApiException(ApiException.Type.Unauthorized, cause, body);
                } else if ((cause.getResponse().getStatus() == 400) || (cause.getResponse().getStatus() == 500)) { // server error
                    return new ApiException(ApiException.Type.Server, cause, body);
                } else {
                    // Any other status, for example 502, ends up here without a body.
                    return new ApiException(ApiException.Type.Unknown, cause);
                }

            case NETWORK:
                Context context = contextSoftReference.get();
                if (context != null) {
                    // With connectivity present, the failure is reported as Network; without it,
                    // as NoNetwork.
                    if (AndroidUtils.isNetworkAvailable(context)) {
                        return new ApiException(ApiException.Type.Network, cause);
                    } else {
                        return new ApiException(ApiException.Type.NoNetwork, cause);
                    }
                } else {
                    // Once the Context has been collected, connectivity cannot be checked, so
                    // Network is assumed.
                    return new ApiException(ApiException.Type.Network, cause);
                }

            // Covers the CONVERSION and UNEXPECTED kinds.
            default:
                return new ApiException(ApiException.Type.Unknown, cause);
        }
    }
}
