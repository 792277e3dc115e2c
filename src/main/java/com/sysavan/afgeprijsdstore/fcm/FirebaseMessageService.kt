package com.sysavan.afgeprijsdstore.fcm

import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * A class to receive messages from Firebase Cloud Messaging (FCM).
 */
class FirebaseMessageService : FirebaseMessagingService() {

    private val TAG = FirebaseMessageService::class.java.simpleName


    /**
     * Only logs the sender, the data payload and the notification body. Nothing is displayed or
     * stored.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        super.onMessageReceived(remoteMessage)
        Log.d(TAG, "From: " + remoteMessage?.from)

        // Check if message contains a data payload.
        if (remoteMessage?.data?.size!! > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.data)

        }

        // Check if message contains a notification payload.
        if (remoteMessage.notification != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.notification!!.body)
        }
    }
}
