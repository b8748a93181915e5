// Stand-in for AndroidX's ActivityResultCallback: receives the parsed result of a launch.
package androidx.activity.result;

public interface ActivityResultCallback<O> {
    void onActivityResult(O result);
}
