package pl.prilatro.obvolor.portal.utils;

import android.view.View;

import org.androidannotations.annotations.EBean;

/**
 * The app's single bus, a thin wrapper over greenrobot's default EventBus. Events are delivered to
 * the @Subscribe methods on the posting thread.
 */
@EBean(scope = EBean.Scope.Singleton)
public class EventBus {
    private final org.greenrobot.eventbus.EventBus bus = org.greenrobot.eventbus.EventBus.getDefault();

    public void post(Object event) {
        bus.post(event);
    }

    public void register(Object subscriber) {
        bus.register(subscriber);
    }

    public void unregister(Object subscriber) {
        bus.unregister(subscriber);
    }

    /**
     * Keeps the subscriber registered while the view is attached to a window, so a list row's
     * holder stops receiving events once its row is gone.
     */
    public void registerWhileAttached(View view, final Object subscriber) {
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                register(subscriber);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                unregister(subscriber);
            }
        });
    }
}
