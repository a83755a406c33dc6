/*
 * Passes two RemoteMessages directly to a PoolMessagingService that Robolectric sets up. A
 * data-only message of type shift_prefetch should enqueue unique work named shift-prefetch-now. A
 * message of type request with a title but a null body should post one notification whose text
 * falls back to «Новое уведомление».
 */
package ru.pelvovan.app.push

import android.app.Notification
import android.app.NotificationManager
import androidx.work.WorkManager
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.pelvovan.app.App

@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
class PushRobolectricTest {
    @Test
    fun aSilentPushPrefetchesTheShiftAndAnotherIsShownWithItsFallbackText() {
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.setupService(PoolMessagingService::class.java)
        service.onMessageReceived(RemoteMessage(mapOf("type" to "shift_prefetch")))
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("shift-prefetch-now").get().size)

        service.onMessageReceived(RemoteMessage(mapOf("type" to "request"), RemoteMessage.Notification("Новая заявка", null)))
        // single() fails if the silent message had also posted a notification, so this line also
        // checks that the prefetch stayed silent.
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Новая заявка" to "Новое уведомление",
            shown.extras.getString(Notification.EXTRA_TITLE) to shown.extras.getString(Notification.EXTRA_TEXT))
    }
}
