// Stand-in for Guava's minified BaseEncoding (d4.e_2): c is base64, c(bytes) encodes.
package d4;

import java.util.Base64;

public class e_2 {
    public static final e_2 c = new e_2();

    public String c(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
