// Stand-in for AndroidX's ActivityResultLauncher: starts the activity of a registered contract.
package androidx.activity.result;

/**
 * Lacks AndroidX's unregister and getContract.
 */
public abstract class ActivityResultLauncher<I> {
    public abstract void launch(I input);
}
