// Stand-in for Firebase Cloud Messaging's service (not served here): an Android service that is
// handed new tokens and incoming messages; without Firebase nothing calls it but a test.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}

/** An incoming message: its data and, for a shown push, its notification's title and text. */
class RemoteMessage(val data: Map<String, String>, val notification: Notification? = null) {
    class Notification(val title: String?, val body: String?)
}
