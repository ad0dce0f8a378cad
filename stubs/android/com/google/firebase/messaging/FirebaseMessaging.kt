// Stand-in for Firebase Cloud Messaging, a Google push service that can't be reached from here:
// a token made on the device and the topics it subscribed to.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {
    val token = Task(UUID.randomUUID().toString())
    val topics = mutableSetOf<String>()

    fun subscribeToTopic(topic: String): Task<Unit> = Task(Unit).also { topics.add(topic) }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}
