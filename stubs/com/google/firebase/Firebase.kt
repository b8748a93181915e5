// Stand-in for firebase-common's Firebase object, which the Kotlin extensions (Firebase.functions) hang on.
package com.google.firebase

object Firebase
