package app.cloudmessaging;

import android.content.Context;

import androidx.credentials.playservices.HiddenActivity;

import com.google.android.gms.common.api.Api;
import app.binder.ClientFactory;

import com.google.android.gms.common.api.h;
import com.google.android.gms.common.api.i_2;

public final class CloudMessagingApi extends i_2 {
    public static final Api API;

    static {
        // Built once when the class loads; every instance shares this API and its client builder.
        com.google.android.gms.common.api.d_2 clientBuilder = new com.google.android.gms.common.api.d_2();
        ClientFactory converter = new ClientFactory(2);
        API = new Api("CloudMessaging.API", converter, clientBuilder);
    }

    /**
     * Adds no state; all arguments go straight to the superclass.
     */
    public CloudMessagingApi(Context context, HiddenActivity activity, Api clientKey, com.google.android.gms.common.api.b_2 apiOptions, h settings) {
        super(context, activity, clientKey, apiOptions, settings);
    }
}
