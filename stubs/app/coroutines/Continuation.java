// Stand-in for the coroutine continuation type (app.coroutines.Continuation) that MapCoroutine passes around.
package app.coroutines;

/**
 * Declares nothing, unlike Kotlin's Continuation, which has context and resumeWith.
 */
public interface Continuation {
}
