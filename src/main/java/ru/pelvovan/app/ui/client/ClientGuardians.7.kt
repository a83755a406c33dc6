package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.data.remote.GuardianInvite
import ru.pelvovan.app.data.remote.GuardianInviteCreated
import ru.pelvovan.app.shareText

@Composable
private fun InviteRow(
    invite: GuardianInvite,
    link: GuardianInviteCreated?,
    busy: Boolean,
    onCancel: () -> Unit,
    onReinvite: () -> Unit,
    onShare: (GuardianInviteCreated) -> Unit,
    onCopy: (GuardianInviteCreated) -> Unit,
) {
    val phone = invite.phone?.let(::formatPhone)
    Column(Modifier.fillMaxWidth().padding(top = 12.dp)) {
        Text(
            text = invite.name?.takeIf { it.isNotBlank() } ?: phone.orEmpty(),
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            color = ink,
            lineHeight = 20.sp,
        )
        // The phone appears here only when the name is present, because otherwise it is already
        // the title; a missing expiry drops that segment.
        NoteText(
            listOfNotNull(
                "приглашение ждёт ответа",
                phone.takeIf { !invite.name.isNullOrBlank() },
                invite.expiresAt?.let { "ссылка действует до ${formatDate(it)}" },
            ).joinToString(" · "),
            color = cyan700,
        )
        FlowRow(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Share and copy need a created link and stay enabled while busy; without one, only
            // re-inviting is offered.
            if (link != null) {
                PoolButton("Поделиться", { onShare(link) }, PoolButtonVariant.Secondary, small = true)
                PoolButton("Скопировать ссылку", { onCopy(link) }, PoolButtonVariant.Ghost, small = true)
            } else {
                PoolButton("Пригласить заново", onReinvite, PoolButtonVariant.Secondary, enabled = !busy, small = true)
            }
            PoolButton("Отменить", onCancel, PoolButtonVariant.Ghost, danger = true, enabled = !busy, small = true)
        }
    }
}

@Composable
fun rememberGuardianLinkActions(viewModel: ClientViewModel): GuardianLinkActions {
    val clipboard = LocalClipboardManager.current
    // Keyed on clipboard and viewModel so the lambdas are rebuilt if either changes, not captured
    // from a stale composition.
    return remember(clipboard, viewModel) {
        GuardianLinkActions(
            share = { link ->
                val text = link.text?.takeIf { it.isNotBlank() } ?: link.url
                if (!shareText(text)) {
                    clipboard.setText(AnnotatedString(text))
                    viewModel.guardianLinkCopied()
                }
            },
            copy = { link ->
                clipboard.setText(AnnotatedString(link.url))
                viewModel.guardianLinkCopied()
            },
        )
    }
}
