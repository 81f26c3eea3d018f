/*
 * Singleton subclass that injects EpgManager's collaborators and applies its threading. On the
 * first getInstance_ call it builds the instance from the application context. init_ then fills
 * bus, epgCategoryProvider, client, noProgramFix and currentTimeProvider and calls setup last,
 * which registers the instance on the bus. The result and error handlers are posted to the UI
 * thread. The list fetch runs on the background executor at once, and each guide fetch runs after
 * 200 ms. notifyChanged checks that it is called from the UI thread.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.models.Epgs;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.NoProgramFix_;

public final class EpgManager_ extends EpgManager {
  private Context context_;

  private EpgManager_(Context context_) {
    this.context_ = context_;
  }

  /**
   * Creation is lazy and unsynchronized, and it uses the application context so the singleton
   * outlives any activity.
   */
  public static EpgManager_ getInstance_(Context context_) {
    if (instance_ == null) {
      OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
      instance_ = new EpgManager_(context_.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }
    return instance_;
  }

  private static EpgManager_ instance_;

  private void init_() {
    bus = EventBus_.getInstance_(context_);
    // Resolving the category provider here may create that singleton as well.
    epgCategoryProvider = EpgCategoryProvider_.getInstance_(context_);
    client = RestClient_.getInstance_(context_);
    noProgramFix = NoProgramFix_.getInstance_(context_);
    currentTimeProvider = CurrentTimeProvider_.getInstance_(context_);
    // setup registers on the bus, so it must come after every field is assigned or an event could
    // reach an instance missing its collaborators.
    setup();
  }

  @Override
  protected void onLoadChannelEpgError(final int channelId, final Integer reqNumber, final ApiException e) {
    // Posted to the UI thread, where the base method compares reqNumber against pendingRequestIds.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        EpgManager_.super.onLoadChannelEpgError(channelId, reqNumber, e);
      }
    }, 0);
  }

  @Override
  protected void updateChannelEpg(final int channelId, final List<Epg> loaded, final Integer requestNumber) {
    // Running on the UI thread keeps the staleness check and the epgs write on the same thread as
    // reloadChannel and resetEpgs.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        EpgManager_.super.updateChannelEpg(channelId, loaded, requestNumber);
      }
    }, 0);
  }

  @Override
  protected void loadAllChannelsError(final long requestId, final ApiException e) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        EpgManager_.super.loadAllChannelsError(requestId, e);
      }
    }, 0);
  }

  @Override
  protected void updateAllChannels(final long requestId, final Epgs liveList) {
    // The base method checks requestId on the UI thread, the same thread where reload increments
    // it, so a superseded reply is reliably ignored.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        EpgManager_.super.updateAllChannels(requestId, liveList);
      }
    }, 0);
  }

  @Override
  protected void loadChannelEpgBkg(final int channelId, final Integer reqId, final String title) {
    // The 200 ms delay implements @Background(delay = 200) on the base method.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 200, "") {
      @Override
      public void execute() {
        try {
          EpgManager_.super.loadChannelEpgBkg(channelId, reqId, title);
        } catch (Throwable e) {
          // Throwables not caught by the base method are handed to the default uncaught-exception
          // handler.
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    }
    );
  }

  @Override
  protected void loadAllInBkg(final long requestId, final List<String> matrixParams) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
      @Override
      public void execute() {
        try {
          // ApiException is handled inside the base method. Anything else reaches the handler
          // below.
          EpgManager_.super.loadAllInBkg(requestId, matrixParams);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    }
    );
  }

  @Override
  protected void notifyChanged() {
    // reload, reset and updateAllChannels all call notifyChanged, so calling reload or reset from
    // a background thread fails at this check.
    BackgroundExecutor.checkUiThread();
    super.notifyChanged();
  }

}
