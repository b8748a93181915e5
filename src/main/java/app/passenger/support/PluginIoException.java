/*
 * IOException subtype that adds no state. Only the implicit no-argument constructor exists, so it
 * carries no message.
 */
package app.passenger.support;

import java.io.IOException;

public final class PluginIoException extends IOException {
}
