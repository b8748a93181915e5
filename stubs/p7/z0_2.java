// Stand-in for gRPC's minified Metadata (p7.z0_2), a type only for TaggedHandler.
package p7;

public class z0_2 {
}
