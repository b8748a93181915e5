// Stand-in for the client builder (Api.AbstractClientBuilder role) that CloudMessagingApi passes to Api.
package app.binder;

public class ClientFactory {
    public final int kind;

    public ClientFactory(int kind) {
        this.kind = kind;
    }
}
