/*
 * ThreadFactory that makes daemon threads, so they never keep the JVM alive on their own, and
 * names each one by kind: 0 gives the FCM registration name, any other value the update-download
 * name.
 */
package app.passenger.support;

import java.util.concurrent.ThreadFactory;

public final class DaemonThreadFactory implements ThreadFactory {

    // Selects which thread name is used.
    public final int kind;

    public DaemonThreadFactory(final int kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable task) {
        // Only kind 0 is special; 1, -1 or any other value falls to the update-download name.
        switch (kind) {
            case 0:
            {
                Thread thread = new Thread(task, "rideapp-fcm-registration");
                thread.setDaemon(true);
                return thread;
            }

            default:
            {
                Thread thread = new Thread(task, "rideapp-update-download");
                thread.setDaemon(true);
                return thread;
            }
        }
    }
}
