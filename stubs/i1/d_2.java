// Stand-in for a minified AndroidX page/slide listener (name as the files write it).
package i1;

public interface d_2 {
    void a(int value);

    void f(int value);

    void l(int position, float offset);
}
