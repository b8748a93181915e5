/*
 * Passes a value to the plugin's timestampMillis and returns whatever that returns. The mode given
 * at construction is checked in invoke, and every mode reaches the same call.
 */
package app.passenger.support;

import kotlin.jvm.functions.Function1;

import pe.dorravex.app.DorravexNativePlugin;

/**
 * Mode 0 forwards to the active-ride listener and any other mode to the live-location timestamp
 * mapper. The value is passed on uncast.
 */
public final class TimestampMapper implements Function1<Object, Object> {
    public final int mode;
    public final DorravexNativePlugin plugin;

    public TimestampMapper(DorravexNativePlugin plugin, int mode) {
        this.mode = mode;
        this.plugin = plugin;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.mode) {
            case 0:
                return this.plugin.timestampMillis(value);
            default:
                return this.plugin.timestampMillis(value);
        }
    }
}
