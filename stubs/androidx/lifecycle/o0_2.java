// Stand-in for AndroidX's ViewModel (minified name as the files write it).
package androidx.lifecycle;

public abstract class o0_2 {
}
