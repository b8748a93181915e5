package app.passenger.support;

import com.getcapacitor.f0_2;

import app.functions.OneArgFunction;

import pe.dorravex.app.DorravexNativePlugin;

public final class BooleanResultFunction implements OneArgFunction {

    public final f0_2 call;
    public final boolean flag;

    public BooleanResultFunction(final f0_2 call, final boolean flag) {
        this.call = call;
        this.flag = flag;
    }

    @Override
    public Object invoke(Object o) {
        // The argument must be a LocationFix or null; anything else throws ClassCastException.
        return DorravexNativePlugin.getPrecisePosition2(call, flag, (LocationFix) o);
    }
}
