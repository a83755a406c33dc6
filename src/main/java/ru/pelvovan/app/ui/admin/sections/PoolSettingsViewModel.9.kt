package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.CoachPersonalRequest
import ru.pelvovan.app.data.remote.CoachProfileData
import ru.pelvovan.app.data.remote.PoolCoachDecision
import ru.pelvovan.app.data.remote.PoolCoachesResponse
import ru.pelvovan.app.data.remote.approveCoachProfile
import ru.pelvovan.app.data.remote.poolCoaches
import ru.pelvovan.app.data.remote.rejectCoachProfile
import ru.pelvovan.app.data.remote.savePoolCoach
import ru.pelvovan.app.data.remote.savePoolCoachPersonal

class PoolSettingsViewModel(
    private val api: ApiService,
) : ViewModel() {

    private val _state = MutableStateFlow(PoolSettingsState())

    /** Принимает свежий список тренеров: число анкет на проверке — в настройки, фото — в миниатюры. */
    private fun takeCoaches(r: PoolCoachesResponse) {
        val waiting = r.items.count { it.pending != null }
        _state.update { st ->
            st.copy(
                loaded = st.loaded?.copy(pendingCoaches = waiting),
                coaches = r,
                coachesError = null,
            )
        }
        // Both the pending photo and the current profile photo get thumbnails; listOfNotNull skips
        // rows without one.
        r.items.forEach { row ->
            listOfNotNull(row.pending?.data?.photoAttachmentId, row.profile?.photoAttachmentId)
                .forEach(::loadThumb)
        }
    }

    fun saveCoach(userId: String, data: CoachProfileData, onDone: () -> Unit) =
        save("Анкета сохранена — она уже действующая", onDone) {
            // The list is refetched after saving so the pending count and thumbnails match the
            // server.
            savePoolCoach(api, userId, data); takeCoaches(poolCoaches(api))
        }

    fun saveCoachPersonal(userId: String, body: CoachPersonalRequest) =
        saveSaying({}, false) {
            val saved = savePoolCoachPersonal(api, userId, body).personal
            takeCoaches(poolCoaches(api))
            // If a link was sent but the saved record has none, it is reported as removed. Without
            // a link in the request, the message follows the saved `enabled` flag.
            when {
                body.url != null && saved.url != null -> "Ссылка на запись сохранена"
                body.url != null -> "Ссылка убрана — кнопки на сайте нет"
                saved.enabled -> "Отмечено: ведёт персональные тренировки"
                else -> "Галка «персональные тренировки» снята"
            }
        }

    fun approveCoach(requestId: String, data: CoachProfileData?, onDone: () -> Unit) =
        save(if (data != null) "Анкета одобрена с правками" else "Анкета одобрена", onDone) {
            approveCoachProfile(api, requestId, PoolCoachDecision(data)); takeCoaches(poolCoaches(api))
        }

    fun rejectCoach(requestId: String, note: String, onDone: () -> Unit) =
        save("Анкета возвращена тренеру", onDone, false) {
            rejectCoachProfile(api, requestId, note); takeCoaches(poolCoaches(api))
        }

}
