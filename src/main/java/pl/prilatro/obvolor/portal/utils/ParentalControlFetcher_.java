/*
 * Subclass of ParentalControlFetcher that takes the RestClient from the Context and reroutes the
 * two annotated methods through the AndroidAnnotations executors. checkEpgProgrammeBkg queues the
 * superclass body as a background task, and callNotifier posts it to the UI thread. getInstance_
 * returns a new object on each call, and rebind replaces the Context and the client.
 */
package pl.prilatro.obvolor.portal.utils;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

import pl.prilatro.obvolor.portal.network.RestClient_;

public final class ParentalControlFetcher_
        extends ParentalControlFetcher
{

    private Context context_;

    private ParentalControlFetcher_(Context context) {
        context_ = context;
        init_();
    }

    public static ParentalControlFetcher_ getInstance_(Context context) {
        return new ParentalControlFetcher_(context);
    }

    private void init_() {
        client = RestClient_.getInstance_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    protected void callNotifier(final int liveId, final OnParentalProtectedContentNotifier notifier) {
        // Posted to the UI thread with an empty id and zero delay, so this method returns without
        // waiting for the notifier.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ParentalControlFetcher_.super.callNotifier(liveId, notifier);
            }
        }
                , 0L);
    }

    @Override
    protected void checkEpgProgrammeBkg(final int liveId, final OnParentalProtectedContentNotifier notifier) {
        // Queued with an empty id and serial and no delay; the caller returns at once without
        // waiting for the network call.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    ParentalControlFetcher_.super.checkEpgProgrammeBkg(liveId, notifier);
                } catch (Throwable e) {
                    // Any Throwable from the request, including runtime errors the superclass does
                    // not catch, goes to the default uncaught-exception handler, since nothing
                    // else observes the background task.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
