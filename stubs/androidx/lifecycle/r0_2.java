// Stand-in for AndroidX's ViewModelProvider.Factory (minified name as the files write it; h = create).
package androidx.lifecycle;

public interface r0_2 {
    <T extends o0_2> T h(Class<T> modelClass, e1.b_2 extras);
}
