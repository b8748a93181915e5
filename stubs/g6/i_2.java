// Stand-in for an unidentified minified EditText helper (g6.i_2): holds its EditText.
package g6;

import android.widget.EditText;

public class i_2 {
    public final EditText editText;

    public i_2(EditText editText) {
        this.editText = editText;
    }
}
