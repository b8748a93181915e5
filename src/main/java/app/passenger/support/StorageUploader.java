/*
 * Carries an upload's input stream, metadata provider, plugin call, path and file name until the
 * upload task succeeds. It then passes them, with the task snapshot, to
 * DorravexNativePlugin.onPassengerPhotoUploaded. SuccessDispatcher mode 17 casts its listener to
 * this class and forwards the success result here.
 */
package app.passenger.support;

import java.io.InputStream;

import com.getcapacitor.PluginCall;
import com.google.firebase.storage.UploadTask;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import pe.dorravex.app.DorravexNativePlugin;

public final class StorageUploader implements Function1<Object, Object> {
    public final InputStream stream;
    public final Function0 metadataProvider;
    public final PluginCall call;
    public final String path;
    public final String fileName;

    public StorageUploader(InputStream stream, Function0 metadataProvider, PluginCall call,
                    String path, String fileName) {
        this.stream = stream;
        this.metadataProvider = metadataProvider;
        this.call = call;
        this.path = path;
        this.fileName = fileName;
    }

    @Override
    public final Object invoke(Object value) {
        InputStream inputStream = this.stream;
        Function0 metadataProvider = this.metadataProvider;
        PluginCall pluginCall = this.call;
        String path = this.path;
        String fileName = this.fileName;
        DorravexNativePlugin.onPassengerPhotoUploaded(
                inputStream, metadataProvider, pluginCall, path, fileName,
                (UploadTask.TaskSnapshot) value); return Unit.INSTANCE;
    }
}
