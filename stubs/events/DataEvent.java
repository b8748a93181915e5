// Stand-in for the event type that the app/async fragments dispatch.
package events;

public class DataEvent {
}
