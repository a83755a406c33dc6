package ru.pelvovan.app.ui.owner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.core.design.shiftMonth
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.AnalyticsClub
import ru.pelvovan.app.data.remote.AnalyticsCoaches
import ru.pelvovan.app.data.remote.AnalyticsMix
import ru.pelvovan.app.data.remote.AnalyticsMoney
import ru.pelvovan.app.data.remote.AnalyticsToday
import ru.pelvovan.app.data.remote.AnalyticsUsage

/** Части «Аналитики». */
enum class AnalyticsPart(val title: String) { Today("Сегодня"), Money("Деньги"), Club("Клуб"), Coaches("Тренеры") }

/** Состояние «Аналитики»; [month] null — текущий месяц. */
data class AnalyticsState(
    val part: AnalyticsPart = AnalyticsPart.Today,
    val month: String? = null,
    val loading: Boolean = false,
    val error: String? = null,
    val today: AnalyticsToday? = null,
    val usage: AnalyticsUsage? = null,
    val money: AnalyticsMoney? = null,
    val club: AnalyticsClub? = null,
    val mix: AnalyticsMix? = null,
    val coaches: AnalyticsCoaches? = null,
)

/** Месяц «yyyy-MM», сдвинутый на [delta] месяцев. */
internal fun addMonths(month: String, delta: Int): String = shiftMonth(month, delta)

/** «Аналитика» владельца: сегодня, деньги, клуб и тренеры; месяц листается назад до текущего. */
@Composable
fun OwnerAnalyticsScreen(viewModel: OwnerAnalyticsViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    LaunchedEffect(Unit) { viewModel.load() }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = poolScreenPadding)) {
        ScreenHeader(title = "Аналитика", onBack = onBack)
        PoolSegment(items = AnalyticsPart.entries.toList(), selected = state.part, title = { it.title },
            onSelected = viewModel::select, modifier = Modifier.fillMaxWidth())
        if (state.part != AnalyticsPart.Today) {
            val month = state.month ?: today().take(7)
            Row(Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                PoolButton("‹", { viewModel.shiftMonth(-1) }, variant = PoolButtonVariant.Ghost)
                Text(monthTitle("$month-01"), Modifier.weight(1f), textAlign = TextAlign.Center, fontSize = 15.sp)
                PoolButton("›", { viewModel.shiftMonth(1) }, variant = PoolButtonVariant.Ghost,
                    enabled = month < today().take(7))
            }
        }
        state.error?.let { Text(it, Modifier.padding(top = 10.dp), color = magenta700, fontSize = 14.sp) }
        Spacer(Modifier.height(12.dp))
        if (state.loading) Loading()
        else when (state.part) {
            AnalyticsPart.Today -> state.today?.let { TodayPart(it, state.usage) }
            AnalyticsPart.Money -> state.money?.let { MoneyPart(it) }
            AnalyticsPart.Club -> state.club?.let { ClubPart(it, state.mix) }
            AnalyticsPart.Coaches -> state.coaches?.let { CoachesPart(it) }
        }
        Spacer(Modifier.height(28.dp))
    }
}

@Composable
private fun StatPair(left: @Composable (Modifier) -> Unit, right: @Composable (Modifier) -> Unit) {
    Row(Modifier.padding(bottom = 16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        left(Modifier.weight(1f)); right(Modifier.weight(1f))
    }
}

@Composable
private fun TodayPart(t: AnalyticsToday, usage: AnalyticsUsage?) {
    StatPair({ Stat("Долг", money(t.debt.amount.toLong()), plural(t.debt.families, "семья", "семьи", "семей"), it) },
        { Stat("Заявки", t.requests.open.toString(), "сегодня ${t.requests.today}", it) })
    StatPair({ Stat("Журнал", t.register.marked.toString(), "не отмечено ${t.register.unmarked}", it) },
        { Stat("Справки", t.certificates.pending.toString(), "истекают ${t.certificates.expiring}", it) })
    StatPair({ Stat("Не ходят", t.absence.toString(), null, it) },
        { Stat("Выписка", t.statement.unmatched.toString(), "не разнесено", it) })
    usage?.let { Text("За ${it.days} дн. приложением пользовались ${it.users} чел., входов: ${it.sessions}", color = neutral700, fontSize = 13.sp) }
}

@Composable
private fun MoneyPart(m: AnalyticsMoney) {
    StatPair({ Stat("Начислено", money(m.billed.toLong()), null, it) },
        { Stat("Оплачено", money(m.paid.toLong()), m.closedPercent?.let { p -> "$p % начислений" }, it) })
    StatPair({ Stat("Долг", money(m.debt.toLong()), plural(m.families - m.familiesPaid, "семья", "семьи", "семей"), it) },
        { Stat("Средний чек", money(m.avgFamily.toLong()), plural(m.receipts, "квитанция", "квитанции", "квитанций"), it) })
    if (m.sources.isNotEmpty()) {
        SectionKicker("Откуда деньги")
        m.sources.forEach { Text("${it.source}: ${money(it.amount.toLong())} · ${it.count}", fontSize = 14.sp, lineHeight = 20.sp) }
    }
}

@Composable
private fun ClubPart(c: AnalyticsClub, mix: AnalyticsMix?) {
    StatPair({ Stat("Дети", c.athletes.toString(), null, it) }, { Stat("Группы", c.groups.toString(), "тренеров ${c.coaches}", it) })
    mix?.directions?.takeIf { it.isNotEmpty() }?.let { rows ->
        SectionKicker("Направления")
        rows.forEach { Text("${it.title}: ${plural(it.athletes, "ребёнок", "ребёнка", "детей")} · ${plural(it.groups, "группа", "группы", "групп")}", fontSize = 14.sp, lineHeight = 20.sp) }
    }
}

@Composable
private fun CoachesPart(c: AnalyticsCoaches) {
    if (c.items.isEmpty()) Text("За месяц тренировок не было.", color = neutral700, fontSize = 14.sp)
    c.items.forEach { coach ->
        Text("${coach.coachName}: ${plural(coach.sessions, "тренировка", "тренировки", "тренировок")} · доход ${money(coach.income)}",
            fontSize = 14.sp, lineHeight = 20.sp)
    }
}
