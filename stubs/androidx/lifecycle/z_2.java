// Stand-in for AndroidX's Observer (minified name as the files write it; m = onChanged).
package androidx.lifecycle;

public interface z_2<T> {
    void m(T value);
}
