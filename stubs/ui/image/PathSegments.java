// Stand-in for the unidentified path-segments type ImageStateHolder's tag 0 stores.
package ui.image;

public class PathSegments {
}
