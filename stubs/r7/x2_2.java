// Stand-in for gRPC's minified ManagedClientTransport.Listener (r7.x2_2), a type only for TaggedHandler.
package r7;

public interface x2_2 {
}
