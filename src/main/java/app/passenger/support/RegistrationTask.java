/*
 * Runnable that performs one update download through UpdateDownloader.runDownload, using the
 * stored context, name, label, url and token. Afterwards, whether the download returns or throws,
 * it clears UpdateDownloader.activeDownloadKey, but only if the shared generation counter still
 * equals this task's token.
 */
package app.passenger.support;

import android.content.Context;

public final class RegistrationTask implements Runnable {

    public final Context context;

    public final String name;
    public final String label;
    public final String url;

    public final long token;

    public RegistrationTask(final Context context, final String name, final String label, final String url, final long token) {
        this.context = context;
        this.name = name;
        this.label = label;
        this.url = url;
        this.token = token;
    }

    @Override
    public void run() {
        final Context payloadContext = context;
        final String payloadName = name;
        final String payloadLabel = label;
        final String payloadUrl = url;
        final long payloadToken = token;
        try {
            UpdateDownloader.runDownload(payloadContext, payloadName, payloadLabel, payloadUrl, payloadToken);
        } finally {
            // Clear the active key only if no newer download has started meanwhile.
            synchronized (UpdateDownloader.INSTANCE) {
                // Holding the UpdateDownloader.INSTANCE lock makes this check and the clear one
                // step for any other code that locks the same object. Example: this task holds
                // token 3; if a later download has moved the generation to 4, the key belongs to
                // that newer download and stays set.
                if (UpdateDownloader.generation.get() == payloadToken) {
                    UpdateDownloader.activeDownloadKey = null;
                }
            }
        }
    }
}
