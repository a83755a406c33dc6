/*
 * Shows an owner the finance figures of one pool and lets them choose the reporting period. The
 * screen reads everything from the view model's state flow and sends every change back through it.
 * Loading starts from the pool id, and the period segment and the two date fields call the view
 * model's setters; each new state then redraws the list. Until the state holds a report, only the
 * header, back action and any error text appear. Once it does, the period controls, a status line
 * and four figure cards are shown.
 */
package ru.pelvovan.app.ui.owner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import ru.pelvovan.app.core.design.DateField
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.poolScreenPadding

/**
 * poolId keys the initial load. viewModel defaults to the Hilt-provided instance, so callers
 * normally pass only the id and the callbacks.
 */
@Composable
fun OwnerFinanceScreen(
    poolId: String,
    onOpenRate: () -> Unit,
    onBack: () -> Unit,
    viewModel: OwnerFinanceViewModel = hiltViewModel()
) {
    // collectAsState turns the state flow into Compose state, so each new emission recomposes the
    // list below.
    val state: OwnerFinanceState by viewModel.state.collectAsState()
    // Wraps the load in a lambda so the effect below starts the load for the current pool id.
    val refresh = {
        viewModel.load(poolId)
    }
    // Keyed on poolId, the load runs on first composition and again only when the pool id changes,
    // not on every recomposition.
    LaunchedEffect(poolId) {
        refresh()
    }
    // Read once into a local so the null check below smart-casts it to non-null inside the first
    // branch.
    val report = state.report
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Header, period pickers, status line and the finance figures of the loaded report.
        if (report != null) {
            // While the report is null, the branch below shows only the header, back button and
            // any error text.
            item {
                Column(Modifier.padding(horizontal = poolScreenPadding)) {
                    ScreenHeader(
                        title = "Финансы",
                        subtitle = periodText(report.from, report.to),
                        onBack = onBack
                    )
                    // The segment lists every FinancePeriod entry and highlights the one in state.
                    // Its callback is remembered per view model, so a new lambda is not built on
                    // each recomposition.
                    PoolSegment(
                        items = FinancePeriod.entries.toList(),
                        selected = state.period,
                        title = { it.title },
                        onSelected = remember(viewModel) {
                            {
                                    value: FinancePeriod ->
                                viewModel.setPeriod(value)
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    )
                    // The two date fields appear only for the Custom period; other periods show no
                    // date inputs.
                    if (state.period == FinancePeriod.Custom) {
                        Spacer(Modifier.height(12.dp))
                        // Each field forwards its text unchanged to the view model as a String; no
                        // parsing happens here.
                        DateField(
                            label = "С",
                            value = state.from,
                            onValueChange = remember(viewModel) {
                                {
                                        value: String ->
                                    viewModel.setFrom(value)
                                }
                            }
                        )
                        Spacer(Modifier.height(10.dp))
                        DateField(
                            label = "По",
                            value = state.to,
                            onValueChange = remember(viewModel) {
                                {
                                        value: String ->
                                    viewModel.setTo(value)
                                }
                            }
                        )
                    }
                    (state.error ?: state.message)
                        ?.takeIf {
                            // An error takes precedence over a message, and a blank result shows
                            // nothing. For example, error "X" with message "Y" shows only "X".
                            it.isNotBlank()
                        }
                        ?.let {

                            // Colour follows the source: magenta whenever an error is present,
                            // cyan for an ordinary message.
                            Text(
                                text = it,
                                modifier = Modifier.padding(top = 10.dp),
                                color = if (state.error != null) {
                                    magenta700
                                } else {
                                    cyan700
                                },
                                fontSize = 14.sp,
                                lineHeight = 19.sp
                            )
                        }
                    Spacer(Modifier.height(18.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Income card: the value is converted with toLong before formatting. The
                        // subtitle gives the payment count, with the noun form chosen by plural
                        // from the three supplied forms.
                        Stat(
                            "Доход",
                            money(report.income.toLong()),
                            plural(
                                report.paymentsCount,
                                "платёж",
                                "платежа",
                                "платежей"
                            ),
                            Modifier.weight(1f)
                        )
                        // The expense card has a fixed caption; its value is converted the same
                        // way as income.
                        Stat(
                            "Расход",
                            money(report.expense.toLong()),
                            "за выбранный период",
                            Modifier.weight(1f)
                        )
                    }
                    Spacer(Modifier.height(18.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Zero profit counts as "in the plus" because the check is >= 0.0, and
                        // negative profit switches the caption to expenses exceeding income. The
                        // shown amount is truncated toward zero by toLong, so -0.7 is shown as 0.
                        Stat(
                            "Прибыль",
                            money(report.profit.toLong()),
                            if (report.profit >= 0.0) {
                                "бассейн в плюсе"
                            } else {
                                "расходы выше дохода"
                            },
                            Modifier.weight(1f)
                        )
                        // A null margin renders as a dash; otherwise an Int value such as 25
                        // appears as "25 %".
                        Stat(
                            "Рентабельность",
                            report.marginPercent?.let { value: Int ->
                                "$value %"
                            } ?: "—",
                            "доля прибыли в выручке",
                            Modifier.weight(1f)
                        )
                    }
                }
            }
        } else {
            // Without a report the subtitle is empty and no period controls are shown, so the
            // period cannot be changed until a report arrives.
            item {
                Column(Modifier.padding(horizontal = poolScreenPadding)) {
                    ScreenHeader(
                        title = "Финансы",
                        subtitle = "",
                        onBack = onBack
                    )
                    // Only the error is shown in this branch; a message without a report is not
                    // displayed, and the colour is always magenta.
                    state.error
                        ?.takeIf { it.isNotBlank() }
                        ?.let {
                            Text(
                                text = it,
                                modifier = Modifier.padding(top = 10.dp),
                                color = magenta700,
                                fontSize = 14.sp,
                                lineHeight = 19.sp
                            )
                        }
                }
            }
        }
    }
}
