// Stand-in for a class of the Tink copy bundled in Firebase Auth (cf: Keyset builder).
package com.google.android.gms.internal.firebase_auth_api;

public class cf extends b2_2 {
}
