// Stand-in for the store/registry type (SavedStateRegistry role) that StoreOwner returns.
package app.owner;

public class Store {
}
