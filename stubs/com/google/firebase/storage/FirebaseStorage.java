// Stand-in for Cloud Storage for Firebase's FirebaseStorage (not served by the registries here): uploads are kept as
// files under the app's files folder, in firebase-storage/<path>, with the content type in <path>.contentType.
package com.google.firebase.storage;

import android.app.ActivityThread;
import java.io.File;

public class FirebaseStorage {
    private final File root;

    private FirebaseStorage(File root) {
        this.root = root;
    }

    public static FirebaseStorage getInstance() {
        // A new object comes back on each call; the real getInstance() keeps one per FirebaseApp.
        return new FirebaseStorage(new File(ActivityThread.currentApplication().getFilesDir(), "firebase-storage"));
    }

    public StorageReference getReference() {
        return new StorageReference(root);
    }
}
