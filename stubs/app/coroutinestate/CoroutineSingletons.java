// Stand-in for the coroutine marker values (COROUTINE_SUSPENDED) MapCoroutine reads.
package app.coroutinestate;

/**
 * Only COROUTINE_SUSPENDED exists here, while Kotlin's CoroutineSingletons also has UNDECIDED and
 * RESUMED.
 */
public enum CoroutineSingletons {
    COROUTINE_SUSPENDED
}
