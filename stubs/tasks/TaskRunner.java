// Stand-in for the runner (its executor) that DispatchLambda variant 1 posts to.
package tasks;

import java.util.concurrent.Executor;

public interface TaskRunner {
    Executor executor();
}
