/*
 * Singleton subclass that supplies EpgDetailsManager's collaborators and its threading.
 * getInstance_ builds one instance from the application context on the first call. init_ fills
 * noProgramFix, toastUtils, client and bus before that instance is returned. loadDetails first
 * checks that it is on the UI thread, and loadProductInBkg is queued on the background executor.
 * onLoadError and updateProduct are posted to the UI thread, so the base class only changes its
 * products map from that thread.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.NoProgramFix_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class EpgDetailsManager_ extends EpgDetailsManager {
  private Context context_;

  private EpgDetailsManager_(Context context_) {
    this.context_ = context_;
  }

  /**
   * Creation is unsynchronized and lazy, and the view-change notifier is swapped out only while
   * the instance is built.
   */
  public static EpgDetailsManager_ getInstance_(Context context_) {
    if (instance_ == null) {
      OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
      instance_ = new EpgDetailsManager_(context_.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }
    return instance_;
  }

  private static EpgDetailsManager_ instance_;

  private void init_() {
    noProgramFix = NoProgramFix_.getInstance_(context_);
    toastUtils = ToastUtils_.getInstance_(context_);
    client = RestClient_.getInstance_(context_);
    bus = EventBus_.getInstance_(context_);
  }

  @Override
  void onLoadError(final int productId, final ApiException e) {
    // Queued to the UI thread with no delay, so the error toast and removal run after the
    // background task has returned.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        EpgDetailsManager_.super.onLoadError(productId, e);
      }
    }, 0);
  }

  @Override
  void updateProduct(final Epg product) {
    // Posting here means the map update and the Changed event happen on the UI thread even though
    // the fetch finished elsewhere.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        EpgDetailsManager_.super.updateProduct(product);
      }
    }, 0);
  }

  @Override
  void loadProductInBkg(final int productId) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
      @Override
      public void execute() {
        try {
          EpgDetailsManager_.super.loadProductInBkg(productId);
        } catch (Throwable e) {
          // Exceptions other than ApiException escape the base method and end up in the default
          // uncaught-exception handler.
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    }
    );
  }

  @Override
  public void loadDetails(final int productId) {
    // checkUiThread fails when called from any other thread, which enforces @SupposeUiThread
    // before the map is touched.
    BackgroundExecutor.checkUiThread();
    super.loadDetails(productId);
  }

}
