// Stand-in for Crashlytics' minified CurrentTimeProvider (u9.a_2).
package u9;

public interface a_2 {
    long a();
}
