// Stand-in for AndroidX ProfileInstaller's DiagnosticsCallback (minified name as the files write it).
package c2;

public interface b_2 {
    void j();

    void k(int resultCode, Object payload);
}
