/*
 * Extension calls on ApiService for a coach's personal training, each made through its client. The
 * two reads decode the response body into their types. Connect and disconnect put or delete a key
 * at the same path. savePersonalBooking chooses create or edit by whether extId is null.
 */
package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody

// Персональные тренировки тренера: подключение «Заботы» и ручные записи.

suspend fun ApiService.personalSummary(): PersonalSummary = client.get("me/personal/summary").body()

suspend fun ApiService.personalOverview(): PersonalOverview = client.get("me/personal").body()

suspend fun ApiService.connectPersonal(key: String) {
    // The response is not read, so nothing comes back to the caller.
    client.put("me/personal/key") { setBody(PersonalKeyRequest(key)) }
}

suspend fun ApiService.disconnectPersonal() {
    // Deletes the key at the same path that connectPersonal writes to.
    client.delete("me/personal/key")
}

/** Новая ручная запись, а с [extId] — правка существующей. */
suspend fun ApiService.savePersonalBooking(extId: String?, body: PersonalBookingRequest): PersonalBooking =
    if (extId == null) client.post("me/personal/bookings") { setBody(body) }.body()
    else client.put("me/personal/bookings/$extId") { setBody(body) }.body()
