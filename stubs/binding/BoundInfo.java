// Stand-in for an unidentified library type (invented name) that z_2 kind 1 passes along.
package binding;

public interface BoundInfo {
}
