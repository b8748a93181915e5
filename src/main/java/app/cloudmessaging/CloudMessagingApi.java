/*
 * Registers the cloud messaging Api descriptor under the name "CloudMessaging.API". The descriptor
 * is built once in the static initializer from a ClientFactory and a client builder. The GoogleApi
 * subclass adds nothing and passes every constructor argument straight to its superclass.
 */
package app.cloudmessaging;

import android.content.Context;

import androidx.credentials.playservices.HiddenActivity;

import com.google.android.gms.common.api.Api;
import app.binder.ClientFactory;

import com.google.android.gms.common.api.GoogleApi;

public final class CloudMessagingApi extends GoogleApi {
    /**
     * This is one shared descriptor, assigned when the class loads, so every CloudMessagingApi
     * instance reads the same value.
     */
    public static final Api API;

    static {
        com.google.android.gms.common.api.d_2 clientBuilder = new com.google.android.gms.common.api.d_2();
        ClientFactory converter = new ClientFactory(2);
        API = new Api("CloudMessaging.API", converter, clientBuilder);
    }

    public CloudMessagingApi(Context context, HiddenActivity activity, Api clientKey, Api.ApiOptions.NoOptions apiOptions, Settings settings) {
        super(context, activity, clientKey, apiOptions, settings);
    }
}
