/*
 * Renders an AnswerCard as one vertical stack of sections: a header block, hit rows, action
 * buttons, a footer and alternative questions. The composable keeps no state. Each tap passes the
 * tapped model object to one of the caller's lambdas. Sections backed by an empty list are left
 * out entirely. The verdict and each fact value take their colour from a tone string through
 * toneInk.
 */
package ru.pelvovan.app.ui.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolCrit
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.core.design.poolWait
import ru.pelvovan.app.data.remote.AnswerAction
import ru.pelvovan.app.data.remote.AnswerAsk
import ru.pelvovan.app.data.remote.AnswerCard
import ru.pelvovan.app.data.remote.AnswerFact
import ru.pelvovan.app.data.remote.SearchHit

/**
 * Structured reply card: topic kicker, title, verdict and facts, matching rows,
 * action buttons, a "Не то" footer and optional alternative questions.
 */
@Composable
fun AnswerCardView(
    card: AnswerCard,
    onAction: (AnswerAction) -> Unit,
    onRow: (SearchHit) -> Unit,
    onAsk: (AnswerAsk) -> Unit,
    onNotIt: () -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        // Card body — kicker, title, verdict and facts, inset by the screen padding.
        Column(Modifier.padding(horizontal = poolScreenPadding)) {
            // A blank or whitespace-only topic falls back to the generic kicker, so a topic of "
            // " shows "Похоже, вы об этом" rather than an empty name.
            SectionKicker(
                card.topic.takeIf { it.isNotBlank() }?.let { topic ->
                    "Похоже, вы о: $topic"
                } ?: "Похоже, вы об этом",
            )
            Text(card.title, color = ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp)
            // A null or blank verdict draws nothing, so its 4 dp top padding appears only when
            // there is text.
            card.verdict?.takeIf { it.isNotBlank() }?.let {
                Text(it, Modifier.padding(top = 4.dp), color = toneInk(card.tone), fontSize = 15.sp, lineHeight = 20.sp)
            }
            // The spacer sits inside this check so a card without facts has no gap under the
            // title.
            if (card.facts.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                card.facts.forEach { FactRow(it) }
            }
        }

        if (card.rows.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            // Each lambda captures its own row, so onRow receives exactly the hit that was tapped.
            card.rows.forEach { row -> HitRow(row) { onRow(row) } }
        }

        // The first action flagged primary gets the Primary style, the rest Secondary; buttons wrap.
        if (card.actions.isNotEmpty()) {
            // indexOfFirst returns -1 when no action is flagged, and no index i equals -1, so
            // every button is Secondary. With flags [false, true, true] the index is 1, and only
            // the second button is Primary.
            val primaryIndex = card.actions.indexOfFirst { it.primary }
            FlowRow(
                Modifier.padding(horizontal = poolScreenPadding).padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                card.actions.forEachIndexed { i, action ->
                    PoolButton(
                        action.label,
                        { onAction(action) },
                        variant = if (i == primaryIndex) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
                    )
                }
            }
        }

        // Footer: source text on the left, the Ghost "Не то" button with a reduced end inset.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = poolScreenPadding, top = 8.dp, end = poolScreenPadding - 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the source text all width the button does not need, so long text
            // wraps and the button stays at the end.
            Text(
                card.who,
                Modifier.weight(1f),
                color = neutral700,
                fontSize = 13.sp,
                lineHeight = 17.sp,
            )
            Spacer(Modifier.width(8.dp))
            // The footer is drawn whatever the card holds, so "Не то" is always available.
            PoolButton("Не то", onNotIt, variant = PoolButtonVariant.Ghost)
        }

        // Alternative questions the user may have meant.
        if (card.ask.isNotEmpty()) {
            Column(Modifier.padding(horizontal = poolScreenPadding).padding(top = 4.dp)) {
                Text("Или вы о другом?", color = neutral700, fontSize = 13.sp, lineHeight = 17.sp)
                Spacer(Modifier.height(6.dp))
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // All alternative questions use the Secondary style and none is promoted.
                    card.ask.forEach { ask ->
                        PoolButton(ask.label, { onAsk(ask) }, variant = PoolButtonVariant.Secondary)
                    }
                }
            }
        }
    }
}

@Composable
private fun FactRow(fact: ru.pelvovan.app.data.remote.AnswerFact) {
    // Top alignment makes a wrapped label and its value start on the same line.
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
        // The 0.4 and 0.6 weights split the width left after the 10 dp spacer, giving the label
        // 40% and the value 60%.
        Text(fact.label, Modifier.weight(0.4f), color = neutral700, fontSize = 13.sp, lineHeight = 18.sp)
        Spacer(Modifier.width(10.dp))
        Text(fact.value, Modifier.weight(0.6f), color = toneInk(fact.tone), fontSize = 14.sp, lineHeight = 19.sp)
    }
}

/**
 * Matching is exact and case-sensitive: only "bad" and "warn" change the colour. Any other value,
 * including "" or "Bad", falls back to ink.
 */
private fun toneInk(tone: String): Color = when (tone) {
    "bad" -> poolCrit
    "warn" -> poolWait
    else -> ink
}
