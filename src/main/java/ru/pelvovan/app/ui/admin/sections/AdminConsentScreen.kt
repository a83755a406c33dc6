/*
 * Shows parents' answers on photo consent, split into three tabs, each tied to a state key that
 * the screen's own view model loads. The entry composable builds that view model from the api of
 * the object taken from LocalPool, then hands it to the body. The body keeps the chosen tab key
 * across recreation and reloads whenever that key changes. On each recomposition it reads vm.page
 * and vm.error: a header with totals and tab buttons always shows, then a loader or an error, then
 * either an empty message or one row per consent item.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlin.collections.listOfNotNull
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.data.remote.PhotoConsentRow
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.ui.admin.AdminViewModel

/** Согласия родителей на фотосъёмку, по трём вкладкам. */
@Composable
fun AdminConsentScreen(viewModel: AdminViewModel, onBack: () -> Unit) {
    val repo = LocalPool.current
    // The factory runs only when the current ViewModelStoreOwner has no AdminConsentViewModel yet,
    // so repo.api is captured once for that view model's lifetime.
    val vm: AdminConsentViewModel = viewModel(factory = viewModelFactory { initializer { AdminConsentViewModel(repo.api) } })
    AdminConsentBody(vm, onBack)
}

@Composable
private fun AdminConsentBody(vm: AdminConsentViewModel, onBack: () -> Unit) {
    // The key string is what gets saved, not the enum, and it starts on the Allowed tab.
    var tabKey by rememberSaveable { mutableStateOf(ConsentTab.Allowed.key) }
    // Falls back to Allowed when the saved key matches no entry.
    val tab = ConsentTab.entries.firstOrNull { it.key == tabKey } ?: ConsentTab.Allowed

    // Keyed on tabKey, so load runs on first composition and again on each tab switch; tapping the
    // tab that is already selected leaves tabKey unchanged and does not reload.
    LaunchedEffect(tabKey) { vm.load(tabKey) }

    val page = vm.page
    val t = page?.totals
    LazyColumn(Modifier.fillMaxWidth()) {
        item {
            Column(Modifier.padding(horizontal = poolScreenPadding)) {
                ScreenHeader(
                    title = "Согласие на съёмку",
                    subtitle = t?.let { "ответили ${it.answered} из ${plural(it.families, "семья", "семьи", "семей")}" },
                    onBack = onBack,
                )
                Text(
                    text = "Тренер снимает детей на тренировке и присылает фото родителям. " +
                        "Ответ ставится сразу всем детям семьи, заведённым на тот момент; " +
                        "кого добавили позже — спросим у родителя при следующем входе. " +
                        "У кого отказ, тому кнопка «Фото» в ведомости не нажимается, и групповой снимок ему не уходит.",
                    color = neutral700, fontSize = 13.5.sp, lineHeight = 18.sp,
                    modifier = Modifier.padding(bottom = 10.dp),
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    modifier = Modifier.padding(bottom = 6.dp),
                ) {
                    // Each button shows its count from the loaded page's totals: with allowed = 12
                    // it reads "Разрешили · 12", and before any page loads it reads just
                    // "Разрешили".
                    ConsentTab.entries.forEach { item ->
                        val n = when (item) {
                            ConsentTab.Allowed -> t?.allowed
                            ConsentTab.Refused -> t?.refused
                            ConsentTab.Unasked -> t?.unasked
                        }
                        PoolButton(
                            text = if (n != null) "${item.title} · $n" else item.title,
                            onClick = { tabKey = item.key },
                            variant = if (item == tab) PoolButtonVariant.Primary else PoolButtonVariant.Ghost,
                            compact = true,
                        )
                    }
                }
            }
        }

        // Without a page, only one slot follows the header: a loader if there is no error,
        // otherwise ErrorState whose retry reloads the current tab; the return stops any further
        // items from being added.
        if (page == null) {
            item {
                if (vm.error == null) Loading()
                else ErrorState("Не удалось загрузить", vm.error, onRetry = { vm.load(tabKey) })
            }
            return@LazyColumn
        }

        // Once a page exists, an error appears as a line above the list instead of replacing it,
        // so the rows already loaded stay visible.
        vm.error?.let { err -> item { Text(err, color = magenta700, fontSize = 13.sp, lineHeight = 17.sp, modifier = Modifier.padding(horizontal = poolScreenPadding, vertical = 6.dp)) } }

        if (page.items.isEmpty()) {
            item {
                EmptyState(
                    when (tab) {
                        ConsentTab.Allowed -> "Пока никто не разрешил"
                        ConsentTab.Refused -> "Никто не отказался"
                        ConsentTab.Unasked -> "Все ответили"
                    },
                )
            }
        } else {
            // Keying rows by item id keeps each row's identity stable when the list changes.
            items(page.items.size, key = { page.items[it].id }) { i -> ConsentRow(page.items[i], tab) }
        }
    }
}

@Composable
private fun ConsentRow(c: PhotoConsentRow, tab: ConsentTab) {
    Row(Modifier.fillMaxWidth().poolBlock()) {
        // Слева ребёнок и группа, справа родитель и телефон.
        Column(Modifier.weight(1f)) {
            Text(c.name, color = ink, fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
            Text(c.groupName ?: "без группы", color = neutral700, fontSize = 13.sp, lineHeight = 17.sp)
        }
        Column(Modifier.weight(1f)) {
            Text(c.parent ?: "—", color = ink, fontSize = 14.sp, lineHeight = 19.sp)
            c.phone?.takeIf { it.isNotBlank() }?.let {
                Text(formatPhone(it), color = neutral700, fontSize = 13.sp, lineHeight = 17.sp)
            }
            // The Unasked tab has no answer to describe, so its rows skip this line.
            if (tab != ConsentTab.Unasked) {
                // Joins only the parts that are present: the date alone, "со слов родителя" alone
                // when source is "staff", or both as "date · со слов родителя"; when neither is
                // present, no Text is shown.
                val answered = listOfNotNull(
                    c.answeredAt?.let(::formatDate),
                    if (c.source == "staff") "со слов родителя" else null,
                ).joinToString(" · ")
                if (answered.isNotBlank())
                    Text(answered, color = neutral700, fontSize = 12.5.sp, lineHeight = 16.sp)
            }
        }
    }
}

/** Вкладка согласий: [key] уходит в запрос как state. */
enum class ConsentTab(val key: String, val title: String) {
    /**
     * title is the label on the tab button, and key is the value matched against the saved tabKey.
     */
    Allowed("allowed", "Разрешили"),
    Refused("refused", "Отказались"),
    Unasked("unasked", "Не ответили"),
}
