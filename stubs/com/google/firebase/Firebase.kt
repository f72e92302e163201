// Stand-in for Firebase core's Kotlin entry: Firebase.initialize(context, options, name).
package com.google.firebase

import android.content.Context

object Firebase

fun Firebase.initialize(context: Context, options: FirebaseOptions, name: String): FirebaseApp =
    FirebaseApp.initializeApp(context, options, name)
