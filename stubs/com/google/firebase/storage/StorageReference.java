// Stand-in for Cloud Storage for Firebase's StorageReference: a path whose uploads are written as local files.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class StorageReference {
    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String path) {
        return new StorageReference(new File(file, path));
    }

    public Task<UploadTask.TaskSnapshot> putBytes(byte[] bytes, StorageMetadata metadata) {
        return putStream(new ByteArrayInputStream(bytes), metadata);
    }

    public Task<UploadTask.TaskSnapshot> putStream(InputStream stream, StorageMetadata metadata) {
        try {
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = stream.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
            try (OutputStream out = new FileOutputStream(file.getPath() + ".contentType")) {
                out.write(String.valueOf(metadata.contentType).getBytes(StandardCharsets.UTF_8));
            }
            // The file is fully written before this returns an already finished Task; the real
            // putStream returns an UploadTask that uploads in the background.
            return Tasks.forResult(new UploadTask.TaskSnapshot());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }
}
