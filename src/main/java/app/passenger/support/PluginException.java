/*
 * Checked exception that carries only a message, with no cause and no extra state.
 */
package app.passenger.support;

public final class PluginException extends Exception {

    public PluginException(String message) {
        super(message);
    }
}
