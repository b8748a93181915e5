// Stand-in for kotlinx.serialization JSON's minified exception (i9.d_2), the base of SerialDescriptorException.
package i9;

public class d_2 extends RuntimeException {
    public d_2(String message) {
        super(message);
    }
}
