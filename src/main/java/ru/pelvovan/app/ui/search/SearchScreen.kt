/*
 * Draws the search screen from SearchViewModel state and sends every user action back to the view
 * model. The query is normalized before deciding what to show: a one-character query shows a hint,
 * and an empty one shows the recent-query chips. Below that comes either a spinner or the answer:
 * first its visible cards, then each non-empty group of hits with an optional "Больше" button. Any
 * hit the user chooses, directly or through a card action, goes through pick.
 */
package ru.pelvovan.app.ui.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.SearchHit
import ru.pelvovan.app.ui.search.ComposableSingletonsSearchScreenKt.bottomSpacerItem
import ru.pelvovan.app.ui.search.ComposableSingletonsSearchScreenKt.loadingItem
import ru.pelvovan.app.ui.search.ComposableSingletonsSearchScreenKt.typeMoreHintItem
import ru.pelvovan.app.ui.search.ComposableSingletonsSearchScreenKt.recentKickerItem
import ru.pelvovan.app.ui.search.ComposableSingletonsSearchScreenKt.nothingFoundItem

/**
 * Поиск: вопрос с паузой после набора, недавние вопросы, карточки-ответы и найденное по видам.
 * Выбранное уходит в [onPick]. [role] и [toast] — для окна действий над учётной записью
 * (SearchActionHost), которое встанет сюда, когда его диалоги будут в сборке.
 */
@Composable
fun SearchScreen(
    viewModel: SearchViewModel,
    role: String,
    onBack: () -> Unit,
    onPick: (SearchHit) -> Unit,
    toast: (String) -> Unit,
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The current query is stored as a recent one before the chosen hit leaves the screen.
    val pick = { hit: SearchHit ->
        viewModel.rememberQuery()
        onPick(hit)
    }
    val answer = state.answer
    val q = normalized(state.query)
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            // While a card refinement is open, back returns to the previous answer through
            // backToList instead of leaving search.
            ScreenHeader("Поиск", onBack = if (state.beforeAbout != null) viewModel::backToList else onBack)
            PoolField(state.query, viewModel::onQuery, placeholder = "Фамилия, телефон, раздел или вопрос",
                modifier = Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding))
            state.error?.let { Text(it, Modifier.padding(horizontal = poolScreenPadding, vertical = 8.dp), color = magenta700, fontSize = 14.sp) }
        }
        when {
            // A single character gets a hint instead of recents. An empty query shows recents only
            // when there are any.
            q.length == 1 -> item(content = typeMoreHintItem)
            q.isEmpty() && state.recent.isNotEmpty() -> {
                item(content = recentKickerItem)
                item {
                    FlowRow(Modifier.padding(horizontal = poolScreenPadding), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        state.recent.forEach { PoolButton(it, { viewModel.useRecent(it) }, variant = PoolButtonVariant.Secondary, compact = true) }
                        PoolButton("Очистить", viewModel::clearRecent, variant = PoolButtonVariant.Ghost, compact = true)
                    }
                }
            }
        }
        if (state.loading) item(content = loadingItem)
        else if (answer != null) {
            // Cards the user dismissed with notIt are hidden, matched by their intent.
            val cards = answer.cards.filter { it.intent !in state.hidden }
            // Nothing-found appears only when no card is left and every group is empty. An answer
            // with no groups at all also counts as empty.
            if (cards.isEmpty() && answer.groups.all { it.items.isEmpty() }) item(content = nothingFoundItem)
            // Keys are built from the intent, so intents must be unique within one answer, because
            // LazyColumn rejects duplicate keys. An action whose target has about refines the
            // answer in place. Any other action is turned into a hit labelled with the action's
            // text and then picked.
            items(cards, key = { "card-${it.intent}" }) { card ->
                AnswerCardView(
                    card,
                    onAction = { action ->
                        viewModel.acted(card)
                        if (action.target.about != null) viewModel.refine(action.target)
                        else pick(SearchHit(action.label, target = action.target))
                    },
                    onRow = { viewModel.acted(card); pick(it) },
                    onAsk = { viewModel.ask(it.q ?: it.label) },
                    onNotIt = { viewModel.notIt(card) },
                )
            }
            // Empty groups are skipped. A blank group title falls back to the group's kind.
            answer.groups.filter { it.items.isNotEmpty() }.forEach { group ->
                item { Kicker(group.title.ifBlank { group.kind }) }
                items(group.items) { hit -> HitRow(hit) { pick(hit) } }
                // The button disappears once the kind is expanded. It is disabled while that kind
                // is loading, which blocks a double request.
                if (group.more && group.kind !in state.expanded) item {
                    PoolButton("Больше", { viewModel.more(group.kind) }, variant = PoolButtonVariant.Ghost,
                        enabled = group.kind !in state.moreLoading)
                }
            }
        }
        item(content = bottomSpacerItem)
    }
}
