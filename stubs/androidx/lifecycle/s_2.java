// Stand-in for AndroidX's LifecycleOwner (minified name as the files write it).
package androidx.lifecycle;

public interface s_2 {
}
