// Stand-in for Google Maps' StyleSpan option: a colour and an optional segment count.
package app.mapoptions;

public class StyleSpanOption {
    public final int color;
    public final double segments;

    public StyleSpanOption(int color, double segments) {
        this.color = color;
        this.segments = segments;
    }

    public StyleSpanOption(int color) {
        this(color, 1.0d);
    }
}
