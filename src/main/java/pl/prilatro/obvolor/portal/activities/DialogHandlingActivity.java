/*
 * Shared dialog callbacks for activities: applying a user-entered API address, rebuilding the
 * current or default address for display, and forwarding recording PINs to the recordings manager.
 * Applying an address splits its user info off into a separate credentials value, then clears the
 * fragment back stack, updates the REST client and logs out, in that order. Displaying an address
 * puts the stored credentials back in front of the host, so the two directions mirror each other.
 */
package pl.prilatro.obvolor.portal.activities;

import android.net.Uri;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;

import pl.prilatro.obvolor.portal.fragments.ChangeUriDialog;
import pl.prilatro.obvolor.portal.fragments.GetRecorderPinToDeleteFragment;
import pl.prilatro.obvolor.portal.fragments.GetRecorderPinToRecordFragment;
import pl.prilatro.obvolor.portal.managers.LoginManager;
import pl.prilatro.obvolor.portal.managers.RecordingsManager;
import pl.prilatro.obvolor.portal.network.RestClient;

@EActivity
public abstract class DialogHandlingActivity extends BaseActivity implements ChangeUriDialog.UriDialogListener, GetRecorderPinToRecordFragment.GetRecorderPinFragmentListener, GetRecorderPinToDeleteFragment.GetRecorderPinFragmentListener {
    @Bean
    protected LoginManager loginManager4DialogHandlingActivity;
    @Bean
    protected RestClient restClient;
    @Bean
    protected RecordingsManager recordingsManager4DialogHandlingActivity;



    /**
     * Any exception from parsing through logout is reported as false instead of reaching the
     * dialog.
     */
    @Override
    public boolean setFullApiUrl(String fullUrl) {
        try {
            Uri uri = Uri.parse(fullUrl);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            // Encoded user info, the part before @, is kept apart as credentials and left out of
            // the rebuilt URL; it is null when the address has none.
            String credentials = uri.getEncodedUserInfo();
            if (uri.getPort() > 0)
                host += ":" + uri.getPort();
            String path = uri.getPath();
            Uri newUri = new Uri.Builder().scheme(scheme).authority(host).path(path).build();
            String newUrl = newUri.toString();

            try {
                // Uri.Builder percent-encodes path and authority, so decoding gives back readable
                // characters before the URL is stored.
                newUrl = URLDecoder.decode(newUrl, "UTF8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return false;
            }

            // Only after the back stack is cleared does the client switch servers and the user get
            // logged out.
            dropHistory();
            restClient.setNewApiUrl(newUrl, credentials);
            loginManager4DialogHandlingActivity.logout();

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private String makeFullUrl(String url, String apiCredentials) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (uri.getPort() > 0)
            host += ":" + uri.getPort();
        String path = uri.getPath();
        Uri newUri;
        // Null or empty credentials give a plain host authority; otherwise they are prefixed as
        // credentials@host, the reverse of the split in setFullApiUrl.
        if (TextUtils.isEmpty(apiCredentials))
            newUri = new Uri.Builder().scheme(scheme).authority(host).path(path).build();
        else
            newUri = new Uri.Builder().scheme(scheme).authority(apiCredentials + "@" + host).path(path).build();
        String newUrl = newUri.toString();

        try {
            newUrl = URLDecoder.decode(newUrl, "UTF8");
        } catch (UnsupportedEncodingException e) {
            // On a decoding failure the still-encoded URL is returned rather than nothing.
            e.printStackTrace();
        }
        return newUrl;
    }

    @Override
    public String getFullDefaultApiUrl() {
        return makeFullUrl(restClient.getDefaultApiUrl(), restClient.getDefaultApiCredentials());
    }

    @Override
    public String getFullApiUrl() {
        return makeFullUrl(restClient.getApiUrl(), restClient.getApiCredentials());
    }


    @Override
    public void onStartRecording(int adultContent, String pin) {
        recordingsManager4DialogHandlingActivity.record(adultContent, pin);
    }

    @Override
    public void onRemoveRecording(int adultContent, int recordId, String pin) {
        recordingsManager4DialogHandlingActivity.remove(adultContent, recordId, pin);
    }
}
