// Stand-in for a class of the Tink copy bundled in Firebase Auth (v3_2: a key template), a type only.
package com.google.android.gms.internal.firebase_auth_api;

public class v3_2 {
}
