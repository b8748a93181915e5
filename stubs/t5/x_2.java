// Stand-in for Firestore's minified QueryView (t5.x_2): its view (c) with the synced document keys (e).
package t5;

import i5.e_2;

public class x_2 {
    public final View c;

    public x_2(e_2 syncedKeys) {
        this.c = new View(syncedKeys);
    }

    public static final class View {
        public final e_2 e;

        public View(e_2 syncedKeys) {
            this.e = syncedKeys;
        }
    }
}
