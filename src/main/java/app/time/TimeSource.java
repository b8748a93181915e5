/*
 * Exposes one method, getMillis, which returns a long time value.
 */
package app.time;

public interface TimeSource {
    long getMillis();
}
