package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource
import ru.pelvovan.app.core.design.cyan100
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.magenta100
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral200
import ru.pelvovan.app.core.design.poolCornerTiny
import ru.pelvovan.app.data.remote.MoneyCell
import ru.pelvovan.app.data.remote.MoneyCovered
import ru.pelvovan.app.data.remote.MoneyGuess
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_check_circle

/**
 * Клетка внутри карточки. `cell` — явный платёж (зелёный/красный по недоплате);
 * `guess` — авто-вывод с низкой уверенностью (бледный акцентный «?»);
 * `covered` — месяц покрыт переплатой: зелёная клетка при полном покрытии,
 * красная — при частичном.
 * Нажатие открывает действие.
 */
@Composable
private fun PayCell(
    cell: MoneyCell?,
    billed: Double?,
    guess: MoneyGuess?,
    covered: MoneyCovered? = null,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Shortfall counts only when there is a payment and a positive bill; otherwise it is 0.
    // Overpayment makes it negative. Example: billed 1000, paid 999.6 gives 0.4.
    val shortfall = if (cell != null && billed != null && billed > 0) billed - cell.amount else 0.0
    // A gap of 0.5 or less still counts as fully paid, so the 0.4 example stays green.
    val underpaid = shortfall > 0.5
    // Месяц без явного платежа, но покрытый переплатой: зелёная заливка при полном
    // покрытии, красная — если покрыта только часть месяца.
    val byPrepaid = (cell == null) && (covered != null)
    // Order sets priority: an explicit payment beats prepaid cover, which beats a guess. A month
    // with none of these stays neutral.
    val bg = when {
        cell != null && underpaid -> magenta100
        cell != null -> cyan100
        // byPrepaid implies covered is non-null, so the !! here cannot throw.
        byPrepaid -> if (covered!!.full) cyan100 else magenta100
        guess != null -> magenta100
        else -> neutral200
    }
    // The outer box fills the grid slot and takes the click. The inner 30dp box is only the
    // coloured swatch.
    Box(
        modifier = Modifier
            .width(GridCellWidth)
            .height(GridRowHeight)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(RoundedCornerShape(poolCornerTiny))
                .background(bg),
            contentAlignment = Alignment.Center,
        ) {
            // Same priority as the background. A neutral cell gets no icon or text.
            when {
                cell != null -> Icon(
                    painter = painterResource(Res.drawable.ic_check_circle),
                    contentDescription = "оплачено",
                    modifier = Modifier.size(17.dp),
                    tint = if (underpaid) magenta700 else cyan700,
                )
                byPrepaid -> Icon(
                    painter = painterResource(Res.drawable.ic_check_circle),
                    contentDescription = if (covered!!.full) "оплачено переплатой" else "частично оплачено переплатой",
                    modifier = Modifier.size(17.dp),
                    tint = if (covered.full) cyan700 else magenta700,
                )
                guess != null -> Text(
                    "?",
                    color = magenta700,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 18.sp,
                )
            }
        }
    }
}
