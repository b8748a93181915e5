// Stand-in for a class of the Tink copy bundled in Firebase Auth (we: a key template).
package com.google.android.gms.internal.firebase_auth_api;

public abstract class we extends j1_2 {
}
