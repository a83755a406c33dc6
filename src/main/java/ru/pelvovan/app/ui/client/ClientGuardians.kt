package ru.pelvovan.app.ui.client

import androidx.compose.runtime.Composable
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.data.remote.Athlete

const val GuardianAskCaution =
    "Дайте доступ, только если узнаёте этого человека: номер телефона бассейн не проверяет."

@Composable
fun GuardedNote(athlete: Athlete) {
    // A blank name counts as absent, so the note never ends with an empty "Основной" suffix.
    val mainParent = athlete.mainParent?.takeIf { it.isNotBlank() }
    val who = mainParent?.let { ". Основной: $it" } ?: ""
    NoteText("Вы — второй родитель$who", cyan700)
}
