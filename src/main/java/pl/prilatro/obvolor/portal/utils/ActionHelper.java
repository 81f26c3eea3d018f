/*
 * Turns user actions into navigation on the injected MainActivity. It handles clicks on products
 * and EPG programs, deep-link URIs, a plain-text share sheet and opening a URL in another app.
 * Each entry point calls straight into the activity or the system and keeps no state between
 * calls.
 */
package pl.prilatro.obvolor.portal.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.crashlytics.android.Crashlytics;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import pl.prilatro.obvolor.portal.activities.MainActivity;
import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.models.Product;

import timber.log.Timber;

@EBean
public class ActionHelper {

    @RootContext
    protected MainActivity activity;

    @Bean
    protected EventBus bus;

    /**
     * Program details are checked first, so an EpgProgram that is also live opens its details
     * rather than the channel. The channel id comes from the attached live object when there is
     * one, otherwise from getLiveId. Returns false for anything else, leaving the click to the
     * caller.
     */
    public boolean onClicked(Product product) {
        log("Clicked: " + product.toString());
        if (product instanceof EpgProgram) {
            if (product.getLive() == null)
                activity.showTvProgramDetails(product.getLiveId(), product.getId(), product.getSince());
            else
                activity.showTvProgramDetails(product.getLive().getId(), product.getId(), product.getSince());
            return true;
        } else if (product.isLive()) {
            activity.showChannel(product.getId());
            return true;
        }
        return false;
    }

    /**
     * Opens details with the id of the channel passed in rather than one read from the program.
     */
    public void onClicked(Epg channel, EpgProgram epgProgram) {
        activity.showTvProgramDetails(channel.getId(), epgProgram.getId(), epgProgram.getSince());
    }

    public void follow(String oldUri) {
        Uri uri = Uri.parse(oldUri);
        log("follow uri: " + uri);

        String scheme = uri.getScheme();
        if (!"vectra".equals(scheme))
            return;
        String host = uri.getAuthority();
        String id = uri.getQueryParameter("id");
        switch (host) {
            case "channel":
                activity.showChannel(Integer.parseInt(id));
                break;
            default:
                log("Unable to follow " + uri + " - " + host + " not supported");
        }
    }

    private void log(String msg) {
        Timber.i("ACTIONH " + msg);
    }

    /**
     * The chooser gets an empty title, and the text goes out as EXTRA_TEXT with MIME type
     * text/plain.
     */
    public void shareUrl(String message) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        sendIntent.setType("text/plain");
        activity.startActivity(Intent.createChooser(sendIntent, ""));
    }

    /**
     * Starts the view from the given context, not the activity. Any exception, such as no app
     * being able to open the URL, is sent to Crashlytics and reported as false.
     */
    public boolean browse(Context ctx, String url) {
        try {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
        return false;

    }
}
