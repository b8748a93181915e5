/*
 * Registers the given action as the cancel callback of a CancellationSignal through
 * CancellationSignals.setOnCancel.
 */
package app.async

import android.os.CancellationSignal
import cancellation.CancellationSignals

object CancelSignalHandler : (CancellationSignal, () -> Unit) -> Unit {
    override fun invoke(signal: CancellationSignal, action: () -> Unit) {
        CancellationSignals.setOnCancel(signal, action)
    }
}
