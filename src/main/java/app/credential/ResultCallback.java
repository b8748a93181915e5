/*
 * Reports an outcome by calling either onError or onResult, each with an untyped value.
 */
package app.credential;

public interface ResultCallback {
    void onError(Object error);
    void onResult(Object result);
}
