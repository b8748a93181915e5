// Stand-in for Cloud Storage for Firebase's UploadTask.TaskSnapshot, under the minified name the app casts to:
// the success value of an upload.
package com.google.firebase.storage;

public class r_2 {
    r_2() {}
}
