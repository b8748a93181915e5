package app.async

import events.DataEvent

class DispatchRunnable(
    val owner: EventDispatcher,
    val event: DataEvent,
    // Selecciona la variante; ambas entregan el evento al oyente.
    val variant: Int,
) : Runnable {
    /**
     * The listener runs on whichever thread executes this runnable.
     */
    override fun run() {
        when (variant) {
            0 -> owner.listener().handle(event)
            else -> owner.listener().handle(event)
        }
    }
}
