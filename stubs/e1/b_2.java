// Stand-in for AndroidX's CreationExtras (minified name as the files write it).
package e1;

public class b_2 {
}
