// Stand-in for Google Maps' PatternItem.
package app.mapoptions;

public class PatternItem {
}
