// Stand-in for the runnable that DispatchLambda variant 1 posts: holds the runner and its event.
package tasks;

import events.DataEvent;

public final class TaskRunnable implements Runnable {
    public final TaskRunner runner;
    public final DataEvent event;
    public final int kind;

    public TaskRunnable(TaskRunner runner, DataEvent event, int kind) {
        this.runner = runner;
        this.event = event;
        this.kind = kind;
    }

    @Override
    public void run() {
        // The delivery step of the runner's library is not part of the fragments.
    }
}
