/*
 * Handles Firebase push messaging: a new token is registered with the backend under an app
 * category derived from the session role, a data push whose type is SILENT_PREFETCH starts a shift
 * prefetch, and any other message is shown as a notification. Token registration and removal are
 * top-level functions that can be called outside the service, and both return at once when the
 * build has no Firebase. Registration fetches the token through a callback and posts it on an IO
 * coroutine, while removal suspends for the token and the request under one time limit.
 */
package ru.pelvovan.app.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.pelvovan.app.App
import ru.pelvovan.app.BuildConfig
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.DeviceRequest
import ru.pelvovan.app.work.prefetchShiftNow

private const val PUSH_FALLBACK_TEXT = "\u041d\u043e\u0432\u043e\u0435 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u0435"
private const val SILENT_PREFETCH = "shift_prefetch"
private const val CHANNEL = "pool"

/**
 * Пуши: новый токен уходит на сервер под текущую роль; тихий пуш [SILENT_PREFETCH] прогревает
 * кеш смены, остальные показываются уведомлением (без текста — «Новое уведомление»).
 */
class PoolMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        // Without the App container, which supplies the API and the session role, the new token is
        // not sent.
        val pool = (application as? App)?.container ?: return
        CoroutineScope(Dispatchers.IO).launch { sendPushToken(pool.api, pool.session.role()) }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // A silent prefetch push shows no notification.
        if (message.data["type"] == SILENT_PREFETCH) return prefetchShiftNow(this)
        val manager = getSystemService(NotificationManager::class.java) ?: return
        // The channel is created on every message because Android ignores the call when a channel
        // with this id already exists.
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Уведомления", NotificationManager.IMPORTANCE_DEFAULT))
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(message.notification?.title ?: message.data["title"])
            .setContentText(message.notification?.body ?: message.data["body"] ?: PUSH_FALLBACK_TEXT)
            .setAutoCancel(true)
            .build()
        // The id comes from the message object's hash, so separate pushes usually get separate
        // notifications instead of replacing each other.
        manager.notify(message.hashCode(), notification)
    }
}

fun sendPushToken(api: ApiService, role: String?, onError: (Throwable) -> Unit = {}) {
    if (!BuildConfig.HAS_FIREBASE) return
    FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
        val token = (if (task.isSuccessful) task.result else null) ?: return@addOnCompleteListener
        CoroutineScope(Dispatchers.IO).launch {
            runCatching {
                api.registerDevice(
                    DeviceRequest(
                        expoToken = token,
                        app = deviceApp(role),
                    )
                )
            }.onFailure { onError(it) }
        }
    }
}

/**
 * Удалить FCM-токен текущего устройства на backend.
 */
suspend fun removePushToken(api: ApiService) {
    if (!BuildConfig.HAS_FIREBASE) return
    runCatching {
        // The five-second limit covers both the token fetch and the POST. On timeout the block
        // yields null, and runCatching swallows any other failure.
        withTimeoutOrNull(5_000) {
            val token = suspendCancellableCoroutine<String?> { cont ->
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    if (cont.isActive) cont.resume(if (task.isSuccessful) task.result else null)
                }
            }
            if (token != null) {
                api.client.post("notifications/devices/remove") {
                    setBody(buildJsonObject { put("token", token) })
                }
            }
        }
    }
}

/**
 * For example, "owner" maps to "admin", while null or any unlisted role maps to "client".
 */
private fun deviceApp(role: String?): String = when (role) {
    "support", "accountant", "admin", "owner" -> "admin"
    "coach" -> "coach"
    else -> "client"
}
