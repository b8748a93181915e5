// Stand-in for the event dispatcher (executor plus listener) that DispatchLambda and DispatchRunnable use.
package app.async;

import java.util.concurrent.Executor;

import events.DataEvent;

public interface EventDispatcher {
    Executor executor();

    Listener listener();

    interface Listener {
        void handle(DataEvent event);
    }
}
