// Stand-in for Play services' Feature (name and version) that CloudMessagingClient reports.
package app.features;

public final class Feature {
    public final String name;
    public final long version;

    public Feature(String name, long version) {
        this.name = name;
        this.version = version;
    }
}
