/*
 * Play services task success listener that passes the success value to a stored Kotlin Function1.
 * For several kinds it first casts the function to a concrete class: PluginResultFunction,
 * PluginInvoker, PluginDispatcher, CallbackDispatcher or ServiceFieldSetter. A function of the
 * wrong class for its kind therefore throws ClassCastException, even though every branch makes the
 * same invoke call.
 */
package app.passenger.support;

import com.google.android.gms.tasks.OnSuccessListener;

import kotlin.jvm.functions.Function1;

public final class SuccessCallback implements OnSuccessListener {

    // Selects how the success value is passed on.
    public final int kind;

    /**
     * Raw Function1, so the argument and result types are not checked at compile time; the result
     * of invoke is discarded.
     */
    public final Function1 callback;

    public SuccessCallback(final Function1 callback, final int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Object value) {
        switch (kind) {
            // Kinds 0 and 5 require a PluginResultFunction, 1 and 2 a PluginInvoker, 3 and 4 a
            // PluginDispatcher, and 6 a CallbackDispatcher.
            case 0:
                ((PluginResultFunction) callback).invoke(value);
                break;

            case 1:
                ((PluginInvoker) callback).invoke(value);
                break;

            case 2:
                ((PluginInvoker) callback).invoke(value);
                break;

            case 3:
                ((PluginDispatcher) callback).invoke(value);
                break;

            case 4:
                ((PluginDispatcher) callback).invoke(value);
                break;

            case 5:
                ((PluginResultFunction) callback).invoke(value);
                break;

            case 6:
                ((CallbackDispatcher) callback).invoke(value);
                break;

            // Kinds 7, 8, 9, 12 and any unlisted value take any Function1; kinds 10 and 11
            // both use ServiceFieldSetter.
            case 7:
                callback.invoke(value);
                break;

            case 8:
                callback.invoke(value);
                break;

            case 9:
                callback.invoke(value);
                break;

            case 10:
                ((ServiceFieldSetter) callback).invoke(value);
                break;

            case 11:
                ((ServiceFieldSetter) callback).invoke(value);
                break;

            case 12:
                callback.invoke(value);
                break;

            default:
                callback.invoke(value);
        }
    }
}
