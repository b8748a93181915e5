// Stand-in for FirebaseApp: initialised from the Firebase settings string resources
// (google_app_id, gcm_defaultSenderId, project_id, google_api_key); get(cls) gives its components.
package com.google.firebase;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import com.google.firebase.appcheck.internal.DefaultFirebaseAppCheck;
import com.google.firebase.appcheck.playintegrity.internal.PlayIntegrityAppCheckProvider;
import java.util.HashMap;
import java.util.Map;

public class FirebaseApp {
    private static FirebaseApp instance;

    public final Context context;
    public final String appId;
    public final String senderId;
    public final String projectId;
    public final String apiKey;
    private final Map<Class<?>, Object> components = new HashMap<>();

    private FirebaseApp(Context context, String appId, String senderId, String projectId, String apiKey) {
        this.context = context;
        this.appId = appId;
        this.senderId = senderId;
        this.projectId = projectId;
        this.apiKey = apiKey;
    }

    /** Null when google_app_id is missing. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The real FirebaseApp hands back the existing default app on a later initializeApp call.
        // Here a call with a different application context builds and stores a new instance.
        if (instance != null && instance.context == app) return instance;
        String appId = string(app, "google_app_id");
        if (appId == null) return null;
        instance = new FirebaseApp(app, appId, string(app, "gcm_defaultSenderId"), string(app, "project_id"), string(app, "google_api_key"));
        return instance;
    }

    /** The default app; fails when initializeApp(context) has not run. */
    public static synchronized FirebaseApp getInstance() {
        if (instance == null) throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }

    /** The app's one instance of that component. */
    public synchronized Object get(Class<?> cls) {
        Object component = components.get(cls);
        if (component == null) {
            if (cls == DefaultFirebaseAppCheck.class) component = new DefaultFirebaseAppCheck(this);
            else if (cls == PlayIntegrityAppCheckProvider.class) component = new PlayIntegrityAppCheckProvider(this);
            else throw new IllegalArgumentException("No component " + cls.getName());
            components.put(cls, component);
        }
        return component;
    }

    /** Off only when the manifest's firebase_data_collection_default_enabled is false. */
    public boolean isDataCollectionDefaultEnabled() {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            // The real FirebaseApp first honours a value saved through
            // setDataCollectionDefaultEnabled; here only the manifest flag is read.
            return meta == null || meta.getBoolean("firebase_data_collection_default_enabled", true);
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }

    private static String string(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }
}
