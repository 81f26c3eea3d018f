/*
 * Loads remote images into ImageViews with Glide, choosing the URL from the image maps of an
 * ImagesSource or SlidesSource. Selection reads a map's "mobile" key before "pc" and takes the
 * first Cover's main URL; pickAnyImage widens this to screenshots and logos. Every request passes
 * the URL through fixUrl and wraps it in a GlideUrl with the shared headers. Results come back
 * through ImageLoadedCallback. An empty URL never reaches Glide: the callback gets onError at
 * once. The root context serves preloads and the tablet check, which are not tied to any view.
 */
package pl.prilatro.obvolor.portal.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.models.Cover;
import pl.prilatro.obvolor.portal.models.ImagesSource;
import pl.prilatro.obvolor.portal.models.SlidesSource;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class ImageLoaderBridge {

    @RootContext
    protected Context context;

    /**
     * Width and height in pixels for preloadLogoImage downloads.
     */
    private int logoSize = 300;

    /**
     * Built once and attached to every GlideUrl made here, so all requests send the same
     * User-Agent.
     */
    final LazyHeaders headers = new LazyHeaders.Builder()
            .addHeader("User-Agent", "glide/4.0.0 Android")
            .build();
    /**
     * Shared by load, loadCell and loadTabCell: the image is centre-cropped, and the placeholder
     * shows while loading and again on failure. loadLogo does not apply these options.
     */
    final RequestOptions imageRequestOptions = new RequestOptions()
            .centerCrop()
            .placeholder(R.drawable.image_placeholder)
            .error(R.drawable.image_placeholder);
    /**
     * 200 ms cross-fade from the placeholder to the loaded image.
     */
    final DrawableTransitionOptions transitionOptions = new DrawableTransitionOptions().crossFade(200);

    public void cancel(ImageView dest) {
        cancel(dest, true);
    }

    /**
     * Clears any Glide request on the view, swallowing exceptions from Glide so the view is still
     * reset. With setDefault, a view with id R.id.logo is left blank and any other view gets the
     * placeholder. Without it, every view is left blank.
     */
    public void cancel(ImageView into, boolean setDefault) {
        if (into == null)
            return;
        try {
            Glide.with(into.getContext()).clear(into);
        } catch (Exception ex) {
        }
        if (setDefault) {
            if (into.getId() == R.id.logo)
                into.setImageDrawable(null);
            else
                into.setImageResource(R.drawable.image_placeholder);
        } else
            into.setImageDrawable(null);
    }

    /**
     * A null view does nothing and gets no callback. An empty URL resets the view through cancel
     * and reports onError.
     */
    public void load(ImageView dest, String url, final ImageLoadedCallback callback) {
        if (dest == null)
            return;
        log("load into.. " + url);
        if (TextUtils.isEmpty(url)) {
            cancel(dest);
            if (callback != null)
                callback.onError();
            return;
        }

        Glide.with(dest.getContext())
                .load(new GlideUrl(fixUrl(url), headers))
                .apply(imageRequestOptions)
                .transition(transitionOptions)
                .listener(new RequestListener<Drawable>() {
                    // Returning false lets Glide go on to show the error drawable after the
                    // callback.
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        log("logo load failed " + (e == null ? "null" : e.getMessage()));
                        if (callback != null)
                            callback.onError();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        log("logo load success");
                        if (callback != null)
                            callback.onSuccess();
                        return false;
                    }
                })
                .into(dest);
    }

    /**
     * The ImagesSource overloads choose mobile then pc logos through pickAnyLogo and hand off to
     * the URL version. A size of 0 is passed when none is given.
     */
    public void loadLogo(ImageView into, ImagesSource source, int s, ImageLoadedCallback callback) {
        loadLogo(into, pickAnyLogo(source), s, callback);
    }

    public void loadLogo(ImageView into, ImagesSource source, ImageLoadedCallback callback) {
        loadLogo(into, pickAnyLogo(source), 0, callback);
    }

    public void loadLogo(ImageView into, ImagesSource source, int size) {
        loadLogo(into, pickAnyLogo(source), size, null);
    }

    /**
     * Uses the full fallback chain of pickAnyImage, not only the logo maps.
     */
    public void loadImageLogo(ImageView into, ImagesSource source, ImageLoadedCallback callback) {
        loadLogo(into, pickAnyImage(source), 0, callback);
    }

    public void loadLogo(ImageView into, String logoUrl, int size) {
        loadLogo(into, logoUrl, size, null);
    }

    /**
     * Unlike load, this applies no crop, placeholder or transition, so the logo gets Glide's
     * default handling. An empty URL clears the view through cancel, which leaves a logo view
     * blank, then reports onError.
     */
    public void loadLogo(ImageView into, String logoUrl, int size, final ImageLoadedCallback callback) {
        if (into == null) {
            log("logo load cancel, no dest view");
            return;
        }
        if (TextUtils.isEmpty(logoUrl)) {
            log("logo load cancel");

            cancel(into);
            if (callback != null)
                callback.onError();
            return;
        }

        log("logo load " + logoUrl);
        Glide.with(into.getContext())
                .load(new GlideUrl(fixUrl(logoUrl), headers))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        log("logo load failed " + (e == null ? "null" : e.getMessage()));
                        if (callback != null)
                            callback.onError();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        log("logo load success");
                        if (callback != null)
                            callback.onSuccess();
                        return false;
                    }
                })
                .into(into);
    }

    /**
     * Read from a boolean resource, so the result follows the resource qualifiers of the current
     * configuration.
     */
    public boolean isTablet() {
        return context.getResources().getBoolean(R.bool.is_tablet);
    }

    /**
     * Takes the tablet or phone path by isTablet; both paths build the same request here. An
     * IllegalStateException raised inside is printed and swallowed, and in that case the callback
     * is not called.
     */
    public void loadCell(ImageView into, ImagesSource data, ImageLoadedCallback callback) {
        try {
            if (isTablet())
                loadTabCell(into, pickAnyImage(data), callback);
            else
                loadCell(into, pickAnyImage(data), callback);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty URL reports onError but leaves the view's current image in place, unlike load.
     */
    private void loadCell(ImageView into, String imageUrl, final ImageLoadedCallback callback) {
        if (into == null)
            return;
        log("load cell into.. " + imageUrl);
        if (TextUtils.isEmpty(imageUrl)) {
            if (callback != null)
                callback.onError();
            return;
        }

        Glide.with(into.getContext())
                .load(new GlideUrl(fixUrl(imageUrl), headers))
                .apply(imageRequestOptions)
                .transition(transitionOptions)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        log("logo load failed " + (e == null ? "null" : e.getMessage()));
                        if (callback != null)
                            callback.onError();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        log("logo load success");
                        if (callback != null)
                            callback.onSuccess();
                        return false;
                    }
                })
                .into(into);
    }

    /**
     * Downloads the chosen image into Glide's cache at 800 by 342 pixels without showing it. It
     * uses the root context, so the request is not bound to a screen's lifecycle.
     */
    public void preloadCellImage(ImagesSource source) {
        String url = pickAnyImage(source);
        if (TextUtils.isEmpty(url))
            return;
        Glide.with(context)
                .load(new GlideUrl(fixUrl(url), headers))
                .downloadOnly(800, 342);
    }

    private void loadTabCell(ImageView into, String imageUrl, final ImageLoadedCallback callback) {
        if (into == null)
            return;
        log("load cell into.. " + imageUrl);
        if (TextUtils.isEmpty(imageUrl)) {
            if (callback != null)
                callback.onError();
            return;
        }

        Glide.with(into.getContext())
                .load(new GlideUrl(fixUrl(imageUrl), headers))
                .apply(imageRequestOptions)
                .transition(transitionOptions)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        log("logo load failed " + (e == null ? "null" : e.getMessage()));
                        if (callback != null)
                            callback.onError();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        log("logo load success");
                        if (callback != null)
                            callback.onSuccess();
                        return false;
                    }
                })
                .into(into);
    }

    public static String fixUrl(String url) {
        if (url == null)
            return null;
        try {
            if (url.startsWith("//"))
                url = "http:" + url;
            Timber.v("load image " + url);

            return url;
        } finally {
        }
    }

    private void log(String msg) {
        Timber.i("IMLO " + msg);
    }

    /**
     * Chooses through pickAnyImage, not the logo maps, and downloads at logoSize in both
     * directions.
     */
    public void preloadLogoImage(ImagesSource source) {
        String url = pickAnyImage(source);
        if (TextUtils.isEmpty(url))
            return;
        Glide.with(context)
                .load(new GlideUrl(fixUrl(url), headers))
                .downloadOnly(logoSize, logoSize);
    }

    @SuppressWarnings("unused")
    public void preloadCategoryImage(String logoUrl) {
    }

    public void loadImage(ImageView into, ImagesSource source) {
        loadImage(into, source, null);
    }

    @SuppressWarnings("WeakerAccess")
    public void loadAnyImage(ImageView dest, ImagesSource source, ImageLoadedCallback callback) {
        load(dest, pickAnyImage(source), callback);
    }

    /**
     * Appends the current time in milliseconds as an extra query part, so each call gives a new
     * URL and a new Glide cache key. For example, a.jpg becomes a.jpg?<millis> and a.jpg?w=1
     * becomes a.jpg?w=1&<millis>. An empty slide skips this, and load then reports onError.
     */
    public void loadAnySlide(ImageView dest, SlidesSource source, ImageLoadedCallback callback) {
        String slide = pickAnySlide(source);
        if (!TextUtils.isEmpty(slide)) {
            if (slide.contains("?"))
                slide += "&" + timestamp();
            else
                slide += "?" + timestamp();
        }
        log("LOAD SLIDE " + slide);
        load(dest, slide, callback);
    }

    private String timestamp() {
        return "" + System.currentTimeMillis();
    }

    /**
     * Only mobile images are considered, with no fallback to other maps.
     */
    public void loadImage(ImageView into, ImagesSource source, ImageLoadedCallback callback) {
        load(into, pickImage(source), callback);
    }

    private String pickImage(ImagesSource source) {
        return pickMobileImage(source.getImages());
    }

    /**
     * Fallback order: mobile image, pc image, mobile or pc screenshot, then mobile or pc logo. The
     * result is null or empty when all of them are missing.
     */
    public String pickAnyImage(ImagesSource source) {
        String image = pickMobileImage(source.getImages());
        if (!TextUtils.isEmpty(image))
            return image;
        image = pickPcImage(source.getImages());
        if (!TextUtils.isEmpty(image))
            return image;
        image = pickAnyScreenshot(source);
        if (!TextUtils.isEmpty(image))
            return image;
        return pickAnyLogo(source);
    }

    private String pickMobileImage(Map<String, List<Cover>> data) {
        return getImage(data, "mobile");
    }

    private String pickPcImage(Map<String, List<Cover>> data) {
        return getImage(data, "pc");
    }

    public String pickAnyScreenshot(ImagesSource source) {
        String screenshot = pickMobileImage(source.getScreenshots());
        if (TextUtils.isEmpty(screenshot))
            screenshot = pickPcImage(source.getScreenshots());
        return screenshot;
    }

    public String pickAnyLogo(ImagesSource source) {
        String logo = pickMobileImage(source.getLogos());
        if (TextUtils.isEmpty(logo))
            logo = pickPcImage(source.getLogos());
        return logo;
    }

    /**
     * A null map, missing key or empty list gives null. Otherwise only the first Cover counts, and
     * its main URL may itself be empty.
     */
    private String getImage(Map<String, List<Cover>> data, String key) {
        if (data == null)
            return null;
        List<Cover> images = data.get(key);
        if (images == null || images.size() == 0)
            return null;
        return images.get(0).getMainUrl();
    }

    /**
     * Mobile slides are tried first, then pc slides.
     */
    public String pickAnySlide(SlidesSource data) {
        String image = pickMobileImage(data.getSlides());
        if (TextUtils.isEmpty(image))
            image = pickPcImage(data.getSlides());
        return image;
    }

    /**
     * Gets onError for an empty URL or a failed Glide load, and onSuccess when the image is ready.
     */
    public interface ImageLoadedCallback {
        void onError();

        void onSuccess();
    }
}
