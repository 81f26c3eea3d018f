package pl.prilatro.obvolor.portal.utils;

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
}
