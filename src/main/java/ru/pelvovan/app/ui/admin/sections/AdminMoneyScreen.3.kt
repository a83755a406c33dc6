package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.MoneyCovered
import ru.pelvovan.app.data.remote.MoneyGuess
import ru.pelvovan.app.data.remote.MoneyRow
import ru.pelvovan.app.ui.admin.kidNoText

/**
 * Money grid: athlete names pinned on the left, months in a horizontally scrolling table
 * of payment cells, with the current month highlighted in the header.
 */
@Composable
private fun MoneyGrid(
    months: List<String>,
    rows: List<MoneyRow>,
    now: String,
    enabled: Boolean,
    onPay: (MoneyRow, String) -> Unit,
    onUnpay: (MoneyRow, String) -> Unit,
    onGuess: (MoneyRow, String, MoneyGuess) -> Unit,
    onCovered: (MoneyRow, String, MoneyCovered) -> Unit = { _, _, _ -> },
) {
    // Only the month column scrolls horizontally. The name column stays fixed, so names stay
    // visible while months scroll.
    val scroll = rememberScrollState()
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Column(
            Modifier
                .width(GridNameWidth)
                .padding(start = poolScreenPadding),
        ) {
            // Matches the month header height, so the first name row lines up with the first cell
            // row.
            Box(
                Modifier.height(GridHeadHeight),
                contentAlignment = Alignment.CenterStart,
            ) {
                Text(
                    "Спортсмен", color = cyan700,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            rows.forEach { r ->
                // The patronymic gets its own line; both name lines use smaller sizes when it is present.
                val patronymic = r.athleteMiddleName?.trim()?.takeIf { it.isNotEmpty() }
                Column(
                    Modifier
                        .height(GridRowHeight)
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.Center,
                ) {
                    Text(
                        r.athleteName,
                        color = ink,
                        fontSize = if (patronymic != null) 13.5.sp else 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = if (patronymic != null) 16.sp else 18.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    if (patronymic != null) {
                        Text(
                            patronymic,
                            color = ink, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = 15.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                    // listOfNotNull drops the account part when kidNoText yields null. A missing
                    // group still shows a placeholder.
                    Text(
                        listOfNotNull(kidNoText(r.accountNo), r.groupName ?: "без группы").joinToString(" · "),
                        // Compacted when the patronymic takes a second line.
                        color = neutral700, fontSize = if (patronymic != null) 11.5.sp else 12.sp,
                        lineHeight = if (patronymic != null) 14.sp else 15.sp,
                        overflow = TextOverflow.Ellipsis, maxLines = 1,
                    )
                }
            }
        }
        Column(
            Modifier
                .horizontalScroll(scroll)
                .padding(end = poolScreenPadding),
        ) {
            Row(
                Modifier.height(GridHeadHeight),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The current month is found by exact string equality with the month key. A month
                // in any other format never highlights.
                months.forEach { m ->
                    val now0 = m == now
                    Box(
                        Modifier.width(GridCellWidth),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            shortMonth(m),
                            color = if (now0) cyan700 else neutral700,
                            fontWeight = if (now0) FontWeight.SemiBold else FontWeight.Normal,
                            fontSize = 11.sp, lineHeight = 14.sp,
                        )
                    }
                }
            }
            // Rows here must come in the same order and use the same GridRowHeight as the name
            // column. Alignment across the two columns relies on that alone.
            rows.forEach { r ->
                Row(
                    Modifier.height(GridRowHeight),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    months.forEach { m ->
                        val cell = r.paid[m]
                        val g = r.pending[m]
                        val cov = r.covered[m]
                        // With a host shortfall the due sum is the own payment plus the shortfall;
                        // otherwise it is the bill plus outside debt minus what was settled elsewhere.
                        val shortfall = r.hostShort[m]
                        // Example: an own payment of 3000 and a shortfall of 500 give 3500. A
                        // missing payment counts as 0, so the shortfall alone is due.
                        val billed = if (shortfall != null) {
                            (cell?.amount ?: 0.0) + shortfall
                        } else {
                            // Example: a bill of 4000 with 200 outside debt and 1000 settled
                            // elsewhere gives 3200. With no bill and no shortfall, billed stays
                            // null.
                            r.billed[m]?.let { it + (r.debt[m]?.outside ?: 0.0) - (r.settledVia[m]?.amount ?: 0.0) }
                        }
                        // The first match wins. A paid cell always offers unpay, even when a
                        // pending guess or coverage also exists for that month.
                        val tap: () -> Unit = {
                            when {
                                cell != null -> onUnpay(r, m)
                                g != null -> onGuess(r, m, g)
                                // a fully covered cell opens the covering record instead of a new payment
                                cov?.full == true -> onCovered(r, m, cov)
                                else -> onPay(r, m)
                            }
                        }
                        PayCell(cell, billed, g, cov, enabled, tap)
                    }
                }
            }
        }
    }
}
