package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.MoneyUnmatched
import ru.pelvovan.app.ui.admin.KidNameText
import ru.pelvovan.app.ui.admin.kidFullName

// Shows one unmatched payment: its amount, paid date and source, any details, a suggested match,
// and the assign and dismiss buttons.
@Composable
private fun UnmatchedRow(
    payment: MoneyUnmatched,
    enabled: Boolean,
    onAssign: () -> Unit,
    onDismiss: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().poolBlock(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(money(payment.amount), style = MaterialTheme.typography.titleMedium)
        // The date part is never null because a missing date becomes its own label, so only a null
        // source is dropped. With no source the line holds just the date text and no " · "
        // separator.
        Text(
            listOfNotNull(payment.paidOn?.formatDate() ?: "дата не указана", payment.source)
                .joinToString(" · "),
            color = neutral700,
            fontSize = 13.sp,
            lineHeight = 17.sp,
        )
        Text(payment.details, color = ink, fontSize = 13.5.sp, lineHeight = 18.sp,
            modifier = Modifier.padding(top = 6.dp))
        // The suggested match and its group show only when the payment carries a guess. The group
        // line is further skipped when the guess has no group name.
        payment.guess?.let { guess ->
            KidNameText(
                "похоже: " + kidFullName(guess.athleteName, guess.athleteMiddleName),
                guess.accountNo,
                Modifier.padding(top = 4.dp),
                color = ink,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
            )
            guess.groupName?.let { group ->
                Text(group, color = neutral700, fontSize = 12.5.sp, lineHeight = 16.sp)
            }
        }
        Spacer(Modifier.height(10.dp))
        // FlowRow moves the second button onto a new line when the row is too narrow for both.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Both buttons take the same enabled flag, so they are always switched on and off
            // together.
            PoolButton("Привязать к ребёнку", onAssign, enabled = enabled, variant = PoolButtonVariant.Secondary, compact = true)
            PoolButton("Не наш платёж", onDismiss, enabled = enabled, variant = PoolButtonVariant.Ghost, compact = true)
        }
    }
}
