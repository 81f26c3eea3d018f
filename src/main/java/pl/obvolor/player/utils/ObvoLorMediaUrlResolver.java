package pl.obvolor.player.utils;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.text.TextUtils;

import bolts.Capture;
import bolts.Continuation;
import bolts.Task;

import com.facebook.device.yearclass.YearClass;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

import pl.obvolor.player.ObvoLorPlayer;
import pl.obvolor.player.exceptions.ManifestFetchException;
import pl.obvolor.player.exceptions.NoMatchingVideoException;
import pl.obvolor.player.models.JSONDrm;
import pl.obvolor.player.models.JSONFile;
import pl.obvolor.player.models.SMILFile;
import pl.obvolor.player.models.SMILVideo;
import pl.obvolor.player.models.VideoFile;

import timber.log.Timber;

public class ObvoLorMediaUrlResolver {
  static {
    // Applies process-wide to HttpURLConnection; the OkHttp client below configures its own
    // redirect handling.
    HttpURLConnection.setFollowRedirects(true);
  }

  private static void log(String msg) {
    Timber.i(msg);
  }

  public interface MediaUrlResolverListener {
    void onUrl(PlayOptions videoFile);

    void onUrlError(Exception e);
  }

  /**
   * Shared by every resolution path and by background tasks; the registered adapter handles
   * JSONDrm fields inside the descriptors.
   */
  static Gson GSON = new GsonBuilder().registerTypeAdapter(JSONDrm.class, new DrmDeserializer()).create();
  /**
   * Follows redirects, including between http and https, so a response's request() is the last
   * request in the redirect chain; the manifest steps rely on this to learn the final URL.
   */
  static OkHttpClient client = new OkHttpClient.Builder().retryOnConnectionFailure(true).followRedirects(true)
                                                         .followSslRedirects(true).build();

  /**
   * Content types other than SMIL and the two JSON kinds are handed back unchanged, synchronously
   * on the calling thread.
   */
  public static void getVideo(final Context context, final PlayOptions playOptions, MediaUrlResolverListener listener) {
    log("getVideo() called with: context = [" + context + "], playOptions = [" + playOptions + "], listener = [" + listener + "]");
    switch (playOptions.getVideoFile().getContentType()) {
      case VideoFile.TYPE_SMIL:
        log("loading TYPE_SMIL");
        getVideoFromSMIL(context, playOptions, listener);
        break;
      case VideoFile.TYPE_JSON:
        log("loading TYPE_JSON");
        getVideoFromJSON(context, playOptions, listener);
        break;
      case VideoFile.TYPE_JSON_ARRAY:
        log("loading TYPE_JSON_ARRAY");
        getVideoFromJSONArray(context, playOptions, listener);
        break;
      default:
        listener.onUrl(playOptions);
    }
  }

  private static void getVideoFromJSON(final Context context, final PlayOptions playOptions, final MediaUrlResolverListener listener) {
    // Inline descriptors carry their JSON in the "data" query parameter, so no network request is
    // made and the listener is called before this method returns.
    if (playOptions.getVideoFile().getContentUri().toString().startsWith("json://")) {
      String jsonString = playOptions.getVideoFile().getContentUri().getQueryParameter("data");
      JSONFile f = GSON.fromJson(jsonString, JSONFile.class);
      Point s = ObvoLorPlayerUtils.getDisplaySize(context);
      // DASH is tried first; HLS is asked for only when no DASH rendition fits the display size
      // and year class.
      VideoFile videoFile = f.getBestVideo(s.x, s.y, "DASH", YearClass.get(context));
      if (videoFile == null) {
        videoFile = f.getBestVideo(s.x, s.y, "HLS", YearClass.get(context));
      }
      if (videoFile == null) {
        listener.onUrlError(new NoMatchingVideoException("Brak pasujących plików video"));
        return;
      }
      playOptions.withVideoFile(videoFile);
      // Order matters: the protocol is fixed first so later query edits act on a full URL, then
      // maxBitrate and startTime are each added only if absent.
      playOptions.getVideoFile().setContentUri(addLiveStartTimeIfNeeded(fixManifestMaxBitrate(
          fixMissingProtocol(videoFile.getContentUri()), playOptions), playOptions));
      listener.onUrl(playOptions);
      return;
    }
    // The descriptor request gets maxBitrate and videoSessionId, each left as is when already
    // present in the URL.
    final String url = addVideoSessionIdParam(
        fixManifestMaxBitrate(fixMissingProtocol(playOptions.getVideoFile().getContentUri()).toString(), playOptions),
        playOptions);
    // A holder is used so the anonymous callbacks can read the per-video Authorization header; the
    // same value is sent on both requests.
    final Capture<String> authorization = new Capture<>();
    Map<String, String> requestHeaders = playOptions.getVideoFile().getRequestHeaders();
    if (requestHeaders != null && requestHeaders.containsKey("Authorization")) {
      authorization.set(requestHeaders.get("Authorization"));
    }
    log("requesting: " + url);
    Task.callInBackground(new Callable<VideoFile>() {
      @Override public VideoFile call() throws Exception {
        Request.Builder builder = new Request.Builder().get().url(url);
        if (authorization.get() != null) {
          builder.header("Authorization", authorization.get());
        }
        addClientHeaders(builder);
        // Any exception thrown here faults the task; the next step then sees a null result and
        // reports it as NoMatchingVideoException with the original error as cause.
        Response r = client.newCall(builder.build()).execute();
        String json = r.body().string();
        log(r.code() + " " + r.message() + " " + json);
        JSONFile f = GSON.fromJson(json, JSONFile.class);
        Point s = ObvoLorPlayerUtils.getDisplaySize(context);
        VideoFile videoFile = f.getBestVideo(s.x, s.y, "DASH", YearClass.get(context));
        if (videoFile == null) {
          videoFile = f.getBestVideo(s.x, s.y, "HLS", YearClass.get(context));
        }
        // A null result is the signal for "no suitable rendition", handled in the continuation.
        if (videoFile == null) return null;
        playOptions.withVideoFile(videoFile);
        return videoFile;
      }
    }).continueWithTask(new Continuation<VideoFile, Task<String>>() {
      @Override public Task<String> then(Task<VideoFile> jsonFileTask) throws Exception {
        if (jsonFileTask.getResult() == null) {
          return Task.forError(new NoMatchingVideoException("Brak pasujących plików video", jsonFileTask.getError()));
        }
        // The manifest URL gets maxBitrate and, when a timeshift start is set, startTime with
        // indexMode moved to the end; no videoSessionId is added on this path.
        String url = fixIndexModeAndStartTime(
            fixManifestMaxBitrate(fixMissingProtocol(jsonFileTask.getResult().getContentUri()).toString(), playOptions),
            playOptions);
        Request.Builder builder = new Request.Builder().get().url(url);
        if (authorization.get() != null) {
          builder.header("Authorization", authorization.get());
        }
        addClientHeaders(builder);
        Response r;
        try {
          r = client.newCall(builder.build()).execute();
        } catch (IOException e) {
          // Wrapping separates a manifest network failure from a missing rendition when the
          // listener receives the error.
          throw new ManifestFetchException(e);
        }
        // The body is read only for logging; what this step needs is the final URL after
        // redirects.
        String json = r.body().string();
        log(r.code() + " " + r.message() + " " + json);
        String redirectedUrl = fixMissingProtocol(r.request().url().url()).toString();
        log("redirected url=" + redirectedUrl);
        return Task.forResult(redirectedUrl);
      }
    }, Task.BACKGROUND_EXECUTOR).continueWith(new Continuation<String, Void>() {
      @Override public Void then(Task<String> t) throws Exception {
        if (t.getError() != null) {
          listener.onUrlError(t.getError());
        } else {
          log("v.getContentUri().toString() =" + playOptions.getVideoFile().getContentUri().toString());
          // Runs on the UI thread; maxBitrate and startTime are re-applied only if the redirect
          // target dropped them.
          playOptions.getVideoFile()
                     .setContentUri(addLiveStartTimeIfNeeded(fixManifestMaxBitrate(fixMissingProtocol(Uri.parse(t.getResult())),
                                                                                   playOptions), playOptions));
          log("v.getContentUri().toString() =" + playOptions.getVideoFile().getContentUri().toString());
          listener.onUrl(playOptions);
        }
        return null;
      }
    }, Task.UI_THREAD_EXECUTOR);
  }

  private static String fixManifestMaxBitrate(String url, PlayOptions playOptions) {
    if (playOptions.getManifestMaxBitrate() == null) {
      return url;
    }
    if (Uri.parse(url).getQueryParameter("maxBitrate") != null) {
      return url;
    }
    return Uri.parse(url)
              .buildUpon()
              .appendQueryParameter("maxBitrate", Long.toString(playOptions.getManifestMaxBitrate()))
              .build()
              .toString();
  }

  /**
   * Same rule as the String overload, for Uri values.
   */
  private static Uri fixManifestMaxBitrate(Uri url, PlayOptions playOptions) {
    if (playOptions.getManifestMaxBitrate() == null) {
      return url;
    }
    if (url.getQueryParameter("maxBitrate") != null) {
      return url;
    }
    return url.buildUpon().appendQueryParameter("maxBitrate", Long.toString(playOptions.getManifestMaxBitrate())).build();
  }

  /**
   * Runs after the Authorization header is set, and header() replaces a header of the same name,
   * so a global Authorization entry wins over the per-video one.
   */
  private static void addClientHeaders(Request.Builder builder) {
    Map<String, String> headers = ObvoLorPlayer.getLicenceServerHeaders();
    if (headers == null) {
      return;
    }
    for (String key : headers.keySet()) {
      log("setting player header: " + key);
      builder.header(key, headers.get(key));
    }
  }

  /**
   * Same two-request flow as a fetched JSON descriptor, but the response is an array and the video
   * file's position picks the element.
   */
  private static void getVideoFromJSONArray(final Context context, final PlayOptions playOptions, final MediaUrlResolverListener listener) {
    final String url = addVideoSessionIdParam(fixMissingProtocol(playOptions.getVideoFile().getContentUri()).toString(), playOptions);
    log("url=" + url);
    final Capture<String> authorization = new Capture<>();
    Map<String, String> requestHeaders = playOptions.getVideoFile().getRequestHeaders();
    if (requestHeaders != null && requestHeaders.containsKey("Authorization")) {
      authorization.set(requestHeaders.get("Authorization"));
    }
    Task.callInBackground(new Callable<VideoFile>() {
      @Override
      public VideoFile call() throws Exception {
        Request.Builder builder = new Request.Builder().get().url(url);
        if (authorization.get() != null) {
          builder.header("Authorization", authorization.get());
        }
        addClientHeaders(builder);
        Response r = client.newCall(builder.build()).execute();
        String json = r.body().string();
        log(r.code() + " " + r.message() + " " + json);
        JSONFile[] files = GSON.fromJson(json, JSONFile[].class);
        Point s = ObvoLorPlayerUtils.getDisplaySize(context);
        // A position past the end of the array yields null, which is reported as
        // NoMatchingVideoException.
        JSONFile f = playOptions.getVideoFile().getPosition() < files.length ? files[playOptions.getVideoFile().getPosition()] : null;
        if(f == null) return null;
        VideoFile videoFile = f.getBestVideo(s.x, s.y, "DASH", YearClass.get(context));
        if(videoFile == null) {
          videoFile = f.getBestVideo(s.x, s.y, "HLS", YearClass.get(context));
        }
        if(videoFile == null) return null;
        playOptions.withVideoFile(videoFile);
        return videoFile;
      }
    }).continueWithTask(new Continuation<VideoFile, Task<String>>() {
      @Override
      public Task<String> then(Task<VideoFile> jsonFileTask) throws Exception {
        if (jsonFileTask.getResult() == null) {
          return Task.forError(new NoMatchingVideoException("Brak pasujących plików video", jsonFileTask.getError()));
        }

        // Unlike the object path, this request carries videoSessionId but no maxBitrate.
        String url = addVideoSessionIdParam(
            fixIndexModeAndStartTime(fixMissingProtocol(jsonFileTask.getResult().getContentUri()).toString(), playOptions), playOptions);
        Request.Builder builder = new Request.Builder().get().url(url);
        if (authorization.get() != null) {
          builder.header("Authorization", authorization.get());
        }
        addClientHeaders(builder);
        // An IOException here is not wrapped, so the listener receives it directly.
        Response r = client.newCall(builder.build()).execute();
        String json = r.body().string();
        log(r.code() + " " + r.message() + " " + json);
        String redirectedUrl = fixMissingProtocol(r.request().url().url()).toString();
        log("redirected url=" + redirectedUrl);
        return Task.forResult(redirectedUrl);
      }
    }, Task.BACKGROUND_EXECUTOR).continueWith(new Continuation<String, Void>() {
      @Override
      public Void then(Task<String> t) throws Exception {
        if (t.getError() != null) {
          listener.onUrlError(t.getError());
        } else {
          log("v.getContentUri().toString() =" + playOptions.getVideoFile().getContentUri().toString());
          // videoSessionId is added only if the redirect target lacks it; startTime likewise, and
          // maxBitrate is never applied on this path.
          String url = addVideoSessionIdParam(t.getResult(), playOptions);
          playOptions.getVideoFile().setContentUri(
              addLiveStartTimeIfNeeded(fixMissingProtocol(Uri.parse(url)), playOptions));
          log("v.getContentUri().toString() =" + playOptions.getVideoFile().getContentUri().toString());
          listener.onUrl(playOptions);
        }
        return null;
      }
    }, Task.UI_THREAD_EXECUTOR);
  }

  private static String fixIndexModeAndStartTime(String url, PlayOptions playOptions) {
    String fixedUrl = url;

    if (playOptions.getTimeshiftStart() != null) {
      fixedUrl = Uri.parse(url)
                     .buildUpon()
                     .appendQueryParameter("startTime", "" + playOptions.getTimeshiftStart())
                     .toString()
                     .replace("?indexMode", "?")
                     .replace("&indexMode", "")
                     .replace("?&", "?")
              + "&indexMode";
    }
    log("fixing url: " + url);
    log("result:     " + fixedUrl);
    return fixedUrl;
  }

  /**
   * The SMIL request sends neither the Authorization header nor the client headers, and applies no
   * query parameters.
   */
  private static void getVideoFromSMIL(final Context context, final PlayOptions playOptions,
      final MediaUrlResolverListener listener) {
    Task.callInBackground(new Callable<SMILFile>() {
      @Override public SMILFile call() throws Exception {
        String url = fixMissingProtocol(playOptions.getVideoFile().getContentUri()).toString();
        Request.Builder builder = new Request.Builder().get().url(url);
        Response r = client.newCall(builder.build()).execute();
        return parseSMILFile(r.body().string());
      }
    }).continueWith(new Continuation<SMILFile, Void>() {
      // If the fetch or parse failed, the result is null and the resulting exception is caught
      // below, so the listener still gets an error.
      @Override public Void then(Task<SMILFile> smilFileTask) throws Exception {
        try {
          SMILFile smilFile = smilFileTask.getResult();
          Point s = ObvoLorPlayerUtils.getDisplaySize(context);
          List<SMILVideo> videoFiles = smilFile.getFilteredVideos(s.x, s.y);
          if (videoFiles.size() == 0) {
            listener.onUrlError(new NoMatchingVideoException("Brak pasujących plików video"));
            return null;
          }

          SMILVideo best = SMILFile.getBestVideo(videoFiles);
          // The SMIL video file is replaced by one of type HLS built from the chosen entry's src
          // as written.
          listener.onUrl(playOptions.withVideoFile(new VideoFile(Uri.parse(best.getSrc()), VideoFile.TYPE_HLS)));
        } catch (Throwable e) {
          listener.onUrlError(new NoMatchingVideoException("Brak pasujących plików video"));
          throw new RuntimeException(e);
        }
        return null;
      }
    }, Task.UI_THREAD_EXECUTOR);
  }

  /**
   * Expects a smil > body > switch structure; getJSONObject throws JSONException when any level is
   * missing.
   */
  static SMILFile parseSMILFile(String xml) throws JSONException {
    JSONObject smil = XML.toJSONObject(xml);
    JSONObject switch_ = smil.getJSONObject("smil").getJSONObject("body").getJSONObject("switch");
    SMILFile file = GSON.fromJson(switch_.toString(), SMILFile.class);
    return file;
  }

  /**
   * Skipped when there is no session id or the URL already has the parameter, so calling it twice
   * adds it once.
   */
  private static String addVideoSessionIdParam(String url, PlayOptions playOptions) {
    if (!playOptions.hasVideoSessionId()) {
      return url;
    }
    if (Uri.parse(url).getQueryParameter("videoSessionId") != null) {
      return url;
    }
    return Uri.parse(url).buildUpon().appendQueryParameter("videoSessionId", playOptions.getVideoSessionId()).build().toString();
  }

  /**
   * An empty startTime value counts as missing; in that case another startTime parameter is
   * appended rather than replacing the existing one.
   */
  private static Uri addLiveStartTimeIfNeeded(Uri uri, PlayOptions playOptions) {
    if (playOptions.getTimeshiftStart() == null) {
      return uri;
    }
    if (TextUtils.isEmpty(uri.getQueryParameter("startTime"))) {
      return uri.buildUpon().appendQueryParameter("startTime", "" + playOptions.getTimeshiftStart()).build();
    }
    return uri;
  }

  private static Uri fixMissingProtocol(Uri uri) {
    if (uri == null) return null;
    String url = uri.toString();
    if (url.startsWith("//")) {
      return Uri.parse("http:" + url);
    }
    return uri;
  }

  /**
   * Converts the OkHttp request URL into an Android Uri, applying the same prefix rule.
   */
  private static Uri fixMissingProtocol(URL url) {
    if (url == null) return null;
    String url2 = url.toString();
    if (url2.startsWith("//")) {
      return Uri.parse("http:" + url2);
    }
    return Uri.parse(url2);
  }
}
