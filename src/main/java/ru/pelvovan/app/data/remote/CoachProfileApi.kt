package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody

/** Сколько записей об образовании пользователь может указать. */
const val COACH_EDUCATION_MAX = 3

/** Наибольшая длина названия вуза и специальности. */
const val COACH_EDUCATION_FIELD_MAX = 200

/** Записи об образовании без пробелов по краям, без пустых, не больше COACH_EDUCATION_MAX. */
fun List<CoachEducation>.filledEducation(): List<CoachEducation> =
    map {
        // Trimming comes before the filter, so an entry of only spaces is dropped. The limit comes
        // after the filter, so blank entries never use up one of the COACH_EDUCATION_MAX slots:
        // with one blank entry and three filled ones, all three filled ones are kept.
        CoachEducation(
            university = it.university.trim(),
            faculty = it.faculty.trim(),
        )
    }.filter { it.university.isNotEmpty() || it.faculty.isNotEmpty() }
        .take(COACH_EDUCATION_MAX)

/** Текст для блока «образование» на карточке тренера. */
fun CoachEducation.shownText(): String =
    listOf(university, faculty)
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .joinToString(", ")

/** Анкета тренера. */
suspend fun ApiService.myCoachProfile(): CoachProfileResponse =
    client.get("me/coach-profile").body()

/** Отправляет анкету тренера. */
suspend fun ApiService.submitCoachProfile(data: CoachProfileData): CoachProfileSubmitted =
    client.post("me/coach-profile") { setBody(CoachProfileRequest(data)) }.body()

/** Сохраняет персональные поля анкеты тренера. */
suspend fun ApiService.saveMyCoachPersonal(body: CoachPersonalRequest?): CoachPersonalSaved =
    client
        .put("me/coach-profile/personal") {
            setBody(body)
        }.body()

/** Календарь тренера. */
suspend fun ApiService.myCoachCalendar(): CoachCalendarOverview =
    client.get("me/calendar").body()

/** Переключает over-busy: разрешена ли запись поверх собственной занятости. */
suspend fun ApiService.setCoachOverBusy(allow: Boolean): CoachCalendarOverview =
    client
        .post("me/calendar/over-busy") { setBody(OverBusyRequest(allow)) }
        .body()

/** Выпускает ссылку на календарь тренера; ответ не читается. */
suspend fun ApiService.issueCoachCalendarLink() {
    // An empty map is set so this POST carries an empty body object rather than no body; the
    // response is ignored.
    client.post("me/calendar/link") { setBody(emptyMap<String, String>()) }
}

/** Добавляет сторонний календарь занятости по ссылке. */
suspend fun ApiService.addCoachBusyCalendar(url: String): CoachBusyCalendar =
    client.post("me/calendar/busy") { setBody(BusyCalendarRequest(url)) }.body()

/** Удаляет сторонний календарь занятости. */
suspend fun ApiService.removeCoachBusyCalendar(id: String) {
    // The response body is not read; nothing is returned to the caller.
    client.delete("me/calendar/busy/$id")
}

/** Синхронизирует занятость со стороннего календаря. */
suspend fun ApiService.syncCoachBusyCalendar(id: String): CoachBusyCalendar =
    client.post("me/calendar/busy/$id/sync") { setBody(emptyMap<String, String>()) }.body()
