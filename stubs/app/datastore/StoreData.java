// Stand-in for DataStore's state that holds data.
package app.datastore;

public class StoreData extends StoreState {
    public StoreData(int version) {
        super(version);
    }
}
