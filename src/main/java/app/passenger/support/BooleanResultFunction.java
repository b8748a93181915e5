/*
 * Kotlin one-argument callback that passes the stored PluginCall, the stored flag and its
 * argument, cast to LocationFix, to DorravexNativePlugin.resolvePrecisePosition, then returns
 * Unit.
 */
package app.passenger.support;

import com.getcapacitor.PluginCall;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import pe.dorravex.app.DorravexNativePlugin;

public final class BooleanResultFunction implements Function1<Object, Object> {

    public final PluginCall call;
    public final boolean flag;

    public BooleanResultFunction(final PluginCall call, final boolean flag) {
        this.call = call;
        this.flag = flag;
    }

    @Override
    public Object invoke(Object o) {
        // A non-null argument of any other type throws ClassCastException before the plugin is
        // reached.
        DorravexNativePlugin.resolvePrecisePosition(call, flag, (LocationFix) o); return Unit.INSTANCE;
    }
}
