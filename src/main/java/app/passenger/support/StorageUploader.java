package app.passenger.support;

import java.io.InputStream;

import functions.Continuation2;
import functions.OneArgFunction;

import pe.dorravex.app.DorravexNativePlugin;

/**
 * Captures the upload inputs, so that the later storage value finishes the passenger photo upload.
 * SuccessDispatcher mode 17 casts its listener to this class.
 */
public final class StorageUploader implements OneArgFunction {
    public final InputStream stream;
    public final Continuation2 metadataProvider;
    public final com.getcapacitor.f0_2 call;
    public final String path;
    public final String fileName;

    public StorageUploader(InputStream stream, Continuation2 metadataProvider, com.getcapacitor.f0_2 call,
                    String path, String fileName) {
        this.stream = stream;
        this.metadataProvider = metadataProvider;
        this.call = call;
        this.path = path;
        this.fileName = fileName;
    }

    /**
     * The argument must be the storage type cast below, or a ClassCastException is thrown.
     */
    @Override
    public final Object invoke(Object value) {
        InputStream inputStream = this.stream;
        Continuation2 metadataProvider = this.metadataProvider;
        com.getcapacitor.f0_2 pluginCall = this.call;
        String path = this.path;
        String fileName = this.fileName;
        return DorravexNativePlugin.uploadPassengerPhoto2(
                inputStream, metadataProvider, pluginCall, path, fileName,
                (com.google.firebase.storage.r_2) value);
    }
}
