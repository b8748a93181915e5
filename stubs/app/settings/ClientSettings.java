// Stand-in for Play services' ClientSettings, a type CloudMessagingClient passes on.
package app.settings;

public class ClientSettings {
}
