// Stand-in for the stream interface (gRPC Drainable/KnownLength role) that MessageInputStream implements.
package app.tasks;

public interface TaskSource {
}
