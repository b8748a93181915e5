// Stand-in for AndroidX Core's minified show-keyboard runnable (a5.r_2): shows the soft keyboard for the view.
package a5;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class r_2 implements Runnable {
    private final View view;
    public final int kind;

    public r_2(View view, int kind) {
        this.view = view;
        this.kind = kind;
    }

    @Override
    public void run() {
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(view, 0);
    }
}
