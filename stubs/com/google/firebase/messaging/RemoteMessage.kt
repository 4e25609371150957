// Stand-in for Firebase Cloud Messaging's RemoteMessage (not served here): a push message's data map and optional notification part.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>, val notification: Notification? = null) {
    class Notification(val body: String?)

    override fun toString(): String = "RemoteMessage(data=$data, notification=${notification?.body})"
}
