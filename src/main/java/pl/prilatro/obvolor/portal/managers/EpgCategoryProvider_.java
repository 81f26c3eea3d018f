/*
 * Singleton subclass that fills the provider's collaborators from the application context and
 * moves work onto the right threads. getInstance_ creates the one instance on its first call, and
 * init_ assigns client, bus and imageLoaderBridge before the instance is returned. While that
 * happens the view-change notifier is cleared and then restored. onLoadError and update are posted
 * to the UI thread, while loadInBackground runs on the background executor.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.Category;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge_;

public final class EpgCategoryProvider_ extends EpgCategoryProvider {
  private Context context_;

  private EpgCategoryProvider_(Context context_) {
    this.context_ = context_;
  }

  /**
   * The null check and the creation are not synchronized, so the instance is built on whichever
   * thread calls first.
   */
  public static EpgCategoryProvider_ getInstance_(Context context_) {
    if (instance_ == null) {
      OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
      // Keeping the application context means the singleton does not hold on to a short-lived
      // context such as an activity.
      instance_ = new EpgCategoryProvider_(context_.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }
    return instance_;
  }

  private static EpgCategoryProvider_ instance_;

  private void init_() {
    client = RestClient_.getInstance_(context_);
    bus = EventBus_.getInstance_(context_);
    imageLoaderBridge = ImageLoaderBridge_.getInstance_(context_);
  }

  @Override
  void onLoadError(final ApiException e) {
    // Queued with no delay, so the base error handling runs on a later pass of the UI thread's
    // loop.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        EpgCategoryProvider_.super.onLoadError(e);
      }
    }, 0);
  }

  @Override
  void update(final List<Category> list) {
    // Two nested posts: the base update runs only after a second hop through the UI queue. Any UI
    // tasks queued in between therefore run before the category list changes.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        UiThreadExecutor.runTask("", new Runnable() {
          @Override
          public void run() {
            EpgCategoryProvider_.super.update(list);
          }
        }, 0);
      }
    }, 0);
  }

  @Override
  void loadInBackground() {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
      @Override
      public void execute() {
        try {
          EpgCategoryProvider_.super.loadInBackground();
        } catch (Throwable e) {
          // Any throwable thrown while loading goes to the default uncaught-exception handler
          // instead of being lost inside the executor.
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    }
    );
  }

}
