// Stand-in for grpc-okhttp's minified transport-state accessor (s7.i_2): no gRPC transport exists on this host.
package s7;

public final class i_2 {
    private i_2() {
    }

    public static void j(j_2.State state, p7.z0_2 headers, String path) {
        throw new UnsupportedOperationException("No gRPC transport on this host");
    }
}
