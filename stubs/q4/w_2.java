// Stand-in for Firebase Auth's PhoneAuthProvider.OnVerificationStateChangedCallbacks, under the minified name the
// app extends: b = code sent, c = verification completed, d = verification failed.
package q4;

import com.google.firebase.FirebaseException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

public abstract class w_2 {
    public void b(String verificationId, PhoneAuthProvider.ForceResendingToken token) {}

    public abstract void c(PhoneAuthCredential credential);

    public abstract void d(FirebaseException exception);
}
