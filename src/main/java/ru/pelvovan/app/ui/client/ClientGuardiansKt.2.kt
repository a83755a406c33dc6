package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.pelvovan.app.core.design.PoolColor
import ru.pelvovan.app.core.design.PoolType
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.Guardian

/** Содержимое списка экрана «Второй родитель»: заголовок, блок на каждого спортсмена,
 *  входящие запросы и ссылка для принятия приглашения. */
private fun LazyListScope.clientGuardiansLazyContent(
    own: List<Athlete>,
    viewModel: ClientViewModel,
    onBack: () -> Unit,
    state: State<ClientState>,
    linkActions: GuardianLinkActions,
    inviteFor: MutableState<Athlete?>,
    removingGuardian: MutableState<Guardian?>,
    accepting: MutableState<Boolean>,
) {
    item {
        Column(Modifier.padding(horizontal = poolScreenPadding)) {
            ScreenHeader("Второй родитель", "видит детей так же, как вы", onBack)
        }
    }

    val guardians = state.value.guardians
    when {
        // Null means the guardians response has not arrived, so this check comes before the
        // athlete check and the loading text shows even when there are no athletes. Past this
        // branch `guardians` is smart-cast to non-null for the sections below.
        guardians == null -> noGuardiansMessage()
        own.isEmpty() -> item {
            Text(
                "Сначала добавьте спортсмена",
                style = PoolType.Caption,
                color = PoolColor.InkMuted,
                modifier = Modifier.padding(vertical = 16.dp),
            )
        }
        else -> own.forEach { athlete ->
            item(key = "guardians-${athlete.id}") {
                // The invite callback is remembered per athlete so it always targets this block's
                // athlete. The view-model references are keyed on the view model so they stay
                // stable across recompositions.
                GuardiansSection(
                    athlete,
                    guardians,
                    state.value.guardianLinks,
                    state.value.guardianBusy,
                    remember(athlete) { { inviteFor.value = athlete } },
                    // Удаление идёт через подтверждающий диалог, здесь только запоминаем опекуна.
                    remember { { it: Guardian -> removingGuardian.value = it } },
                    remember(viewModel) { viewModel::createGuardianInvite },
                    remember(viewModel) { viewModel::createGuardianCode },
                    linkActions.share,
                    linkActions.copy,
                    remember(viewModel) { viewModel::revokeGuardianInvite },
                    remember(viewModel) { viewModel::unlinkGuardian },
                    // При одном спортсмене заголовок блока совпадает с заголовком экрана.
                    if (own.size > 1) athlete.fullName else "Второй родитель",
                )
            }
        }
    }

    // Incoming requests are listed in every branch above, including while loading (as an empty
    // list) and when there are no own athletes.
    guardianAskedItems(
        state.value.guardians?.asked ?: emptyList(),
        state.value.guardianBusy,
        viewModel::acceptGuardianRequest,
        viewModel::declineGuardianRequest,
    )

    // The accept-invite link is always shown, whatever the loading state.
    item {
        Spacer(Modifier.height(12.dp))
        AcceptInviteLink(onClick = remember { { accepting.value = true } })
        Spacer(Modifier.height(24.dp))
    }
}

/** Пустое состояние: ответ со списком родителей ещё не загружен. */
private fun androidx.compose.foundation.lazy.LazyListScope.noGuardiansMessage() {
    item {
        Text(
            "Загружаем…",
            style = PoolType.Caption,
            color = PoolColor.InkMuted,
            modifier = Modifier.padding(vertical = 16.dp),
        )
    }
}
