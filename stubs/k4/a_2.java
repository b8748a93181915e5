// Stand-in for App Check's provider type (written k4.a_2 by the app): gives App Check tokens.
package k4;

import com.google.android.gms.tasks.Task;

public interface a_2 {
    Task<String> a();
}
