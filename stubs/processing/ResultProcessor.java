// Stand-in for an unidentified library processor (invented name) that z_2 kind 1 hands an awaited task result to.
package processing;

import android.content.Context;

import binding.BoundInfo;
import results.AwaitedResult;
import taskargs.TaskArguments;

public interface ResultProcessor {
    void processResult(Context context, AwaitedResult result, BoundInfo boundInfo, TaskArguments taskArguments);
}
