// Stand-in for the unidentified path-node type ImageStateHolder's tag 0 stores.
package ui.image;

public class PathNode {
}
