// Stand-in for an unidentified library result type (invented name) that z_2 kind 1 awaits.
package results;

public interface AwaitedResult {
}
