// Stand-in for a minified AndroidX listener whose members the files implement through i1.d_2 (name as the files write it).
package k;

public interface w0 {
}
