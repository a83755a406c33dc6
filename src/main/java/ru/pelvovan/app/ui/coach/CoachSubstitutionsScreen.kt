/*
 * Shows the coach's substitution list, with each entry described from the current coach's side and
 * given the action buttons that fit its status. The view model's state flow drives the list, and
 * every button sends an action string to answerSubstitution.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.formatDayTime
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolScreenPadding

internal val substitutionsEmptyState: @Composable LazyItemScope.() -> Unit = { EmptyState("Передач пока не было", "Здесь появятся тренировки, которые вы отдаёте или которые отдают вам.") }

/** «Передачи»: тренировки, которые я отдаю, и которые предлагают мне. */
@Composable
fun CoachSubstitutionsScreen(viewModel: CoachViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsState()
    // Keyed on Unit, so the load runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadSubstitutions() }
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            Column(Modifier.padding(horizontal = poolScreenPadding)) {
                ScreenHeader(title = "Передачи", onBack = onBack)
                // The bulk-hide button appears only when at least one entry is no longer pending.
                if (state.substitutions.any { it.status != "pending" }) {
                    PoolButton("Скрыть завершённые", { viewModel.answerSubstitution("", "hideFinished") }, PoolButtonVariant.Ghost)
                }
            }
        }
        // The refreshing check keeps the empty message from showing while the first load is still
        // in progress.
        if (state.substitutions.isEmpty() && !state.refreshingSubstitutions) item(content = substitutionsEmptyState)
        // Using the id as the key keeps each row's state attached to its substitution when the
        // list changes; ids must be unique, since LazyColumn rejects duplicate keys.
        items(state.substitutions, key = { it.id }) { sub ->
            val toMe = sub.toCoachId == state.myId
            Column(Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding)) {
                Text("${sub.groupName} · ${formatDayTime(sub.startsAt)}", color = ink, fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    (if (toMe) "Предлагает ${sub.fromCoachName}" else "Вы отдаёте: ${sub.toCoachName.orEmpty()}") + " · " + substitutionStatus(sub.status),
                    color = neutral700, fontSize = 13.5.sp,
                )
                // Exactly one group applies: pending and to me gives accept or decline, pending
                // and from me gives cancel, and any other status gives hide.
                FlowRow {
                    if (sub.status == "pending" && toMe) {
                        PoolButton("Принять", { viewModel.answerSubstitution(sub.id, "accept") })
                        PoolButton("Отказаться", { viewModel.answerSubstitution(sub.id, "decline") }, PoolButtonVariant.Secondary)
                    }
                    if (sub.status == "pending" && !toMe) {
                        PoolButton("Отозвать", { viewModel.answerSubstitution(sub.id, "cancel") }, PoolButtonVariant.Secondary)
                    }
                    if (sub.status != "pending") {
                        PoolButton("Скрыть", { viewModel.answerSubstitution(sub.id, "hide") }, PoolButtonVariant.Ghost)
                    }
                }
            }
            // The shared spacer lambda needs this row's LazyItemScope as its receiver.
            spacer6(this)
        }
        item(content = spacer16)
    }
}

/**
 * Known statuses get Russian labels, for example "declined" becomes "отказ"; an unknown status is
 * shown as it arrives.
 */
private fun substitutionStatus(status: String): String = when (status) {
    "pending" -> "ждёт ответа"
    "accepted" -> "принята"
    "declined" -> "отказ"
    "canceled" -> "отозвана"
    else -> status
}
