// Stand-in for a class of the Tink copy bundled in Firebase Auth (h8_2: the master-key Aead), a type only.
package com.google.android.gms.internal.firebase_auth_api;

public interface h8_2 {
}
