package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.Guardian
import ru.pelvovan.app.data.remote.GuardianAccessRequest
import ru.pelvovan.app.data.remote.GuardianInvite
import ru.pelvovan.app.data.remote.GuardianInviteCreated
import ru.pelvovan.app.data.remote.GuardiansResponse

/**
 * Per-athlete section listing access requests, linked and pending guardians
 * with Remove / Invite controls.
 */
@Composable
fun GuardiansSection(
    athlete: Athlete,
    guardians: GuardiansResponse,
    /** Returned share links, keyed by invite id. */
    links: Map<String, GuardianInviteCreated>,
    busy: Boolean,
    onInvite: () -> Unit,
    onRemove: (Guardian) -> Unit,
    onCancel: (GuardianInvite) -> Unit,
    onReinvite: (GuardianInvite) -> Unit,
    onShare: (GuardianInviteCreated) -> Unit,
    onCopy: (GuardianInviteCreated) -> Unit,
    onApproveRequest: (GuardianAccessRequest) -> Unit = {},
    onDeclineRequest: (GuardianAccessRequest) -> Unit = {},
    title: String = "Второй родитель",
) {
    // The response holds entries for every athlete; each list is narrowed to this athlete, and an
    // empty list simply renders no rows for that group.
    val linked = guardians.guardians.filter { it.athleteId == athlete.id }
    val pending = guardians.invites.filter { it.athleteId == athlete.id }
    val accessRequests = guardians.requests.filter { it.athleteId == athlete.id }
    Column(Modifier.padding(horizontal = poolScreenPadding)) {
        SectionKicker(title)
        Text(
            "Второй родитель видит ${nameAccusative(athlete.firstName)} так же, как вы: " +
                "расписание, посещения, квитанции и оплату по QR, переписку с тренером, " +
                "справки. Анкета, договор и документы — только у вас; " +
                "уведомления о квитанциях и напоминания об оплате тоже приходят только вам.",
            color = neutral700,
            fontSize = 13.5.sp,
            lineHeight = 18.sp,
        )

        // Access requests come first, above linked guardians and pending invites.
        accessRequests.forEach { request ->
            AccessRequestRow(
                request = request,
                busy = busy,
                onApprove = { onApproveRequest(request) },
                onDecline = { onDeclineRequest(request) },
            )
        }

        linked.forEach { g ->
            Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the text take the remaining width so the Remove button stays at
                // the row's end.
                Column(Modifier.weight(1f)) {
                    val phoneFormatted = g.phone?.let { formatPhone(it) }
                    // Title falls back from a non-blank name to the formatted phone, then to an
                    // empty string, so a blank name counts as no name.
                    Text(g.name?.takeIf { it.isNotBlank() } ?: phoneFormatted ?: "", color = ink, fontSize = 15.sp, lineHeight = 20.sp, fontWeight = FontWeight.SemiBold)
                    // The phone goes into the subtitle only when the name is shown as the title.
                    val sub = listOfNotNull(
                        if (!g.name.isNullOrBlank()) phoneFormatted else null,
                        g.createdAt?.let { "видит с ${formatDate(it)}" },
                    ).joinToString(" · ")
                    // With no name and no createdAt this is an empty string, but the line is still
                    // laid out.
                    Text(sub, color = neutral700, fontSize = 13.5.sp, lineHeight = 18.sp)
                }
                Spacer(Modifier.width(10.dp))
                // Every action in this section is disabled while busy, so no second request can
                // start before the current one finishes.
                PoolButton("Убрать", { onRemove(g) }, PoolButtonVariant.Ghost, compact = true, enabled = !busy, uppercase = true)
            }
        }
        pending.forEach { inv ->
            InviteRow(
                invite = inv,
                created = links[inv.id],
                busy = busy,
                onCancel = { onCancel(inv) },
                onReinvite = { onReinvite(inv) },
                onShare = onShare,
                onCopy = onCopy,
            )
        }

        Spacer(Modifier.height(12.dp))
        PoolButton("Пригласить второго родителя", onInvite, PoolButtonVariant.Secondary, enabled = !busy, uppercase = true)
    }
}
