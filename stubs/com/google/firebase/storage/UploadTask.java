// Stand-in for Cloud Storage for Firebase's UploadTask: only its TaskSnapshot, the success value of an upload.
package com.google.firebase.storage;

public class UploadTask {
    public static class TaskSnapshot {
        TaskSnapshot() {}
    }
}
