package ru.pelvovan.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.NewStaffRequest
import ru.pelvovan.app.data.remote.StaffMember
import ru.pelvovan.app.data.remote.userMessage

class AdminViewModel : ViewModel() {
    private val api: ApiService = RetrofitClient.api
    private val _state = MutableStateFlow(AdminState())

    // Добавление тренера прямо из формы новой группы: после успеха
    // сразу подставляем его в форму группы, чтобы не уходить с формы.
    // Новый тренер находится в списке персонала по последним 10 цифрам телефона.
    fun addCoachFromGroup(last: String, first: String, phone: String) {
        // With no open group form there is nothing to fill in, so the call does nothing.
        val form = _state.value.newGroup ?: return
        _state.update { it.copy(newGroup = form.copy(addingCoach = true)) }
        viewModelScope.launch {
            val result = runCatching {
                api.addStaff(NewStaffRequest(phone = phone, lastName = last, firstName = first, role = "coach"))
                // Both calls share one runCatching, so if the coach is added but the list fetch
                // fails, the failure branch still runs.
                api.staff().items.filter { it.roles.contains("coach") }
            }
            // Input "89123456789" matches a stored "+79123456789" through "9123456789". With no
            // match, the previous coachId stays.
            result.onSuccess { coaches ->
                val added: StaffMember? = coaches.firstOrNull { it.phone.endsWith(phone.takeLast(10)) }
                // This reads the current form rather than the captured one, so a form closed
                // meanwhile stays closed.
                _state.update { s ->
                    s.copy(
                        staff = coaches,
                        newGroup = s.newGroup?.copy(
                            coachId = added?.id ?: s.newGroup.coachId,
                            addingCoach = false
                        ),
                        snackbar = "Тренер заведён, пароль по умолчанию"
                    )
                }
            }.onFailure { e ->
                val detail = e.userMessage()
                _state.update {
                    it.copy(newGroup = it.newGroup?.copy(addingCoach = false), error = detail)
                }
            }
        }
    }

}
