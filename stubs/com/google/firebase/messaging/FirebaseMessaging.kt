// Stand-in for Firebase Cloud Messaging (not served here): a notification service that yields no token.
package com.google.firebase.messaging

class FirebaseMessaging private constructor() {
    /** Запрос токена устройства; без Firebase он всегда завершается без токена. */
    val token: Task<String> get() = Task(null)

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseMessaging = FirebaseMessaging()
    }
}

/** Завершённая задача с результатом или без него. */
class Task<T>(val result: T?) {
    val isSuccessful: Boolean get() = result != null

    fun addOnCompleteListener(listener: (Task<T>) -> Unit): Task<T> = apply { listener(this) }
}
