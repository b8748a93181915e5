// Stand-in for the three-part string concatenation helper com.getcapacitor.w_2 calls.
package text;

public final class StringConcat {
    private StringConcat() {
    }

    public static String concat(String first, String second, String third) {
        return first + second + third;
    }
}
