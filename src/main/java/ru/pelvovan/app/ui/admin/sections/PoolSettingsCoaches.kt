package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.poolScreenPadding

@Composable
fun PoolCoachesPage(state: PoolSettingsState, vm: PoolSettingsViewModel, onClose: () -> Unit) {
  // Keyed on Unit, so loading runs once when the page enters composition; retry calls it again by
  // hand.
  LaunchedEffect(Unit) { vm.loadCoaches() }
  // Only the id is saved, not the row, so the editor survives configuration changes and is always
  // looked up again in the freshly loaded list.
  var openId by rememberSaveable { mutableStateOf<String?>(null) }

  val section = state.coaches
  if (section == null) {
    Column(Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding)) {
      ScreenHeader(title = SettingsPage.Coaches.title, onBack = onClose)
      val failure = state.coachesFailed
      if (failure != null) {
        ErrorState(
          title = "Список не загрузился",
          message = failure,
          onRetry = { vm.loadCoaches() },
        )
      } else {
        Loading()
      }
    }
    return
  }

  // An empty specializations map from the section falls back to the built-in set.
  val specs = if (section.specializations.isNotEmpty()) section.specializations else FALLBACK_SPECIALIZATIONS
  // If the saved id is no longer among the items, editing stays null and the list shows, though
  // openId keeps its old value.
  val editing = openId?.let { id -> section.items.find { it.userId == id } }

  if (editing != null) {
    CoachProfileEditor(row = editing, specs = specs, state = state, vm = vm) { openId = null }
    return
  }

  // Counts coaches whose pending field is set, which drives the subtitle.
  val decisions = section.items.count { it.pending != null }
  val subtitle = if (decisions > 0) "ждут решения: $decisions" else "что о тренерах увидят родители"

  Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
    Column(Modifier.padding(horizontal = poolScreenPadding)) {
      ScreenHeader(SettingsPage.Coaches.title, subtitle, onBack = onClose)
      SettingsNote(
        "Тренер заполняет анкету в приложении и присылает сюда. Родители увидят её, когда вы одобрите. " +
          "Можно и заполнить за тренера — тогда анкета сразу действующая.",
      )
      Spacer(Modifier.height(6.dp))
    }

    if (section.items.isEmpty()) {
      EmptyState(title = "Тренеров нет", hint = "Тренеров заводит владелец — они появятся здесь сами.")
    }

    section.items.forEach { row ->
      CoachRow(row = row, onClick = { openId = row.userId })
    }

    Spacer(Modifier.height(96.dp))
  }
}

/**
 * linkedMapOf keeps the keys in the order listed.
 */
private val FALLBACK_SPECIALIZATIONS = linkedMapOf(
  "classic" to "Классическое плавание",
  "fins" to "Плавание в ластах",
  "sync" to "Синхронное плавание",
  "preschool" to "Дошкольники",
)

private const val MOTTO_MAX = 300

private const val NAME_MAX = 160

private const val TITLE_MAX = 120

private const val NOTE_MIN = 3
