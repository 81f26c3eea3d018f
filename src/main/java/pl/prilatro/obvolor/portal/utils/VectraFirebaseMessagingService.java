/*
 * Receives Firebase Cloud Messaging pushes, logs every field of each message, and reacts in two
 * independent ways. A data payload whose "type" is "STB_RECORDING" triggers a recordings reload on
 * the main thread. A notification payload is turned into a system notification. When that payload
 * carries an icon URL, the image is fetched on a background AsyncTask and the notification is
 * posted from onPostExecute, with a null bitmap if the download fails; otherwise the notification
 * is posted at once without a large icon. The click action, if present, becomes a URL extra for
 * the main activity.
 */
package pl.prilatro.obvolor.portal.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Base64;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.activities.MainActivity_;
import pl.prilatro.obvolor.portal.managers.RecordingsManager_;

import timber.log.Timber;

public class VectraFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Every field is logged before any branching, so the log shows each push even when neither
        // payload is handled.
        log("getFrom: " + remoteMessage.getFrom());
        log("getMessageId: " + remoteMessage.getMessageId());
        log("getMessageType: " + remoteMessage.getMessageType());
        log("getCollapseKey: " + remoteMessage.getCollapseKey());
        log("getSentTime: " + remoteMessage.getSentTime());
        log("getData: " + remoteMessage.getData());
        log("getTtl: " + remoteMessage.getTtl());
        log("getNotification: " + remoteMessage.getNotification());
        log("getTo: " + remoteMessage.getTo());

        // The data and notification branches are not exclusive: a message with both payloads
        // reloads recordings and also posts a notification.
        if (remoteMessage.getData() != null && remoteMessage.getData().size() > 0) {
            log("Message data payload: " + remoteMessage.getData());

            String type = remoteMessage.getData().get("type");
            log("Message data payload type: " + type);
            if (type != null) {
                // Any other type value, or a missing one, is ignored.
                if ("STB_RECORDING".equals(type)) {
                    log("-- reload recordings");
                    // Posting to the main looper moves the reload onto the UI thread, because
                    // onMessageReceived is called on a worker thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            RecordingsManager_.getInstance_(VectraFirebaseMessagingService.this).reload();
                        }
                    });
                }
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            log("Notification getBody: " + remoteMessage.getNotification().getBody());
            log("Notification getTag: " + remoteMessage.getNotification().getTag());
            log("Notification getIcon: " + remoteMessage.getNotification().getIcon());
            log("Notification getTitle: " + remoteMessage.getNotification().getTitle());
            log("Notification getClickAction: " + remoteMessage.getNotification().getClickAction());
            log("Notification getBodyLocalizationArgs: " + remoteMessage.getNotification().getBodyLocalizationArgs());
            log("Notification getBodyLocalizationKey: " + remoteMessage.getNotification().getBodyLocalizationKey());
            log("Notification getTitleLocalizationArgs: " + remoteMessage.getNotification().getTitleLocalizationArgs());

            String title = remoteMessage.getNotification().getTitle();
            String body = remoteMessage.getNotification().getBody();
            // The click action string is used as a link to open, not as an intent action.
            String link = remoteMessage.getNotification().getClickAction();
            String iconUrl = remoteMessage.getNotification().getIcon();
            // A null or empty icon skips the download, and the notification is posted
            // synchronously with no large icon.
            if (TextUtils.isEmpty(iconUrl)) {
                sendNotification(title, body, null, link);
            } else {
                downloadImageAndSendNotification(title, body, iconUrl, link);
            }
        }
    }

    /**
     * Logs through Timber at info level with the tag prefixed, for example "FirebaseMsgService
     * getTtl: 0".
     */
    private void log(String text) {
        Timber.i(TAG + " " + text);
    }

    /**
     * The download runs in doInBackground and the notification is posted in onPostExecute on the
     * UI thread. Title, text and link are final so the anonymous task can capture them, while the
     * URL is passed as the task argument.
     */
    private void downloadImageAndSendNotification(final String title, final String text, String url, final String link) {
        new AsyncTask<String, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... args) {
                InputStream in = null;
                BufferedInputStream buf = null;
                try {
                    Uri uri = Uri.parse(args[0]);
                    String scheme = uri.getScheme();
                    String host = uri.getHost();
                    // credentials embedded in the URL are moved into a Basic auth header
                    String userInfo = uri.getEncodedUserInfo();
                    // getPort returns -1 when no explicit port is present, so ":port" is appended
                    // to the authority only when the URL gave one.
                    if (uri.getPort() > 0) {
                        host = host + ":" + uri.getPort();
                    }
                    String path = uri.getPath();
                    // Only scheme, authority, path and query are copied, so the user info never
                    // appears in the requested URL.
                    Uri.Builder builder = new Uri.Builder()
                            .scheme(scheme).encodedAuthority(host).path(path)
                            .encodedQuery(uri.getEncodedQuery());
                    // Despite its name, fixedHost holds the whole rebuilt URL string.
                    String fixedHost = builder.build().toString();

                    URL imageUrl = new URL(fixedHost);
                    URLConnection urlConnection = imageUrl.openConnection();
                    if (!TextUtils.isEmpty(userInfo)) {
                        // The user info is still in its encoded form, for example "user:pw", and
                        // is Base64-encoded with NO_WRAP so the header value contains no line
                        // breaks.
                        String basicAuth = "Basic " + Base64.encodeToString(userInfo.getBytes(), Base64.NO_WRAP);
                        urlConnection.setRequestProperty("Authorization", basicAuth);
                    }
                    urlConnection.connect();
                    in = urlConnection.getInputStream();
                    // Uses an 8 KiB read buffer for the image stream.
                    final int bufLen = 8 * 1024;
                    buf = new BufferedInputStream(in, bufLen);
                    // decodeStream returns null when the bytes are not a decodable image, which
                    // also yields a notification without a large icon.
                    return BitmapFactory.decodeStream(buf);
                } catch (MalformedURLException e) {
                    // A malformed URL is reported to Crashlytics, while other I/O failures are
                    // dropped silently; both fall through to return null.
                    Crashlytics.logException(e);
                } catch (IOException e) {
                    // ignored
                } finally {
                    // The raw and buffered streams are closed separately, and each close failure
                    // is swallowed so the other close still runs.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            // ignored
                        }
                    }
                    if (buf != null) {
                        try {
                            buf.close();
                        } catch (IOException e) {
                            // ignored
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // The bitmap may be null here; the notification is then posted with no large icon.
                sendNotification(title, text, bitmap, link);
            }

        }.execute(url);
    }

    /**
     * Builds and posts one auto-cancelling notification with the default sound and a tap intent
     * when a link is given. The big-text style lets long bodies expand.
     */
    private void sendNotification(String title, String messageBody, Bitmap largeIcon, String link) {
        // random id so that a new notification does not replace an earlier one
        int uniqueNotificationID = new Random().nextInt(9999999) + 1;

        // With no link, the notification gets no content intent.
        PendingIntent linkedIntent = null;
        if (!TextUtils.isEmpty(link)) {
            Intent intent = new Intent(getApplicationContext(), MainActivity_.class);
            // The main activity reads the link from the "param_url" extra.
            intent.putExtra("param_url", link);
            // NEW_TASK is needed to start an activity from a service context, and CLEAR_TOP reuses
            // a main activity instance already on the stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Using the notification id as the request code gives distinct ids distinct
            // PendingIntents, so FLAG_UPDATE_CURRENT does not overwrite another notification's
            // link extra.
            linkedIntent = PendingIntent.getActivity(this, uniqueNotificationID /* RequestCode */, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.ic_reminder_24)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setLargeIcon(largeIcon)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody).setBigContentTitle(title))
                .setSound(defaultSoundUri)
                .setContentIntent(linkedIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Reuses the same random id, which pairs the notification with its PendingIntent request
        // code.
        notificationManager.notify(uniqueNotificationID /* ID of notification */, notificationBuilder.build());
    }
}
