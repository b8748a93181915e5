// Stand-in for the marshaller interface (gRPC MethodDescriptor.Marshaller role) that DefaultInstanceHolder implements.
package app.tasks;

public interface TaskDescriptor {
}
