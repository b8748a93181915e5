// Stand-in for DataStore's cached state with its version, as MapCoroutine compares it.
package app.datastore;

public class StoreState {
    public final int version;

    public StoreState(int version) {
        this.version = version;
    }
}
