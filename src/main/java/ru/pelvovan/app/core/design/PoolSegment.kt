package ru.pelvovan.app.core.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Row of choices, the selected one filled. Picks by value: selected is one of the options (or null
 * for none). items is another name of options, title of label, onSelected of onSelect.
 * As wide as its choices; those that don't fit in the width go on to the next line, and equalWeight
 * shares each line's width out evenly.
 */
@Composable
fun <T> PoolSegment(
    options: List<T> = emptyList(),
    selected: T? = null,
    label: (T) -> String = { it.toString() },
    onSelect: (T) -> Unit = {},
    modifier: Modifier = Modifier,
    equalWeight: Boolean = false,
    items: List<T>? = null,
    title: ((T) -> String)? = null,
    onSelected: ((T) -> Unit)? = null,
) {
    val all = items ?: options
    SegmentRow(all.size, all.indexOf(selected), { label(all[it]) }, { (onSelected ?: onSelect)(all[it]) }, modifier, { true }, equalWeight)
}

/**
 * [PoolSegment] that picks by position: selected is the index of the chosen label. labels, items
 * and values are other names of options; selectedIndex and index of selected; onSelected and
 * onIndex of onSelect. enabledAt greys out the positions it refuses.
 */
@Composable
fun PoolSegment(
    options: List<String> = emptyList(),
    selected: Int = -1,
    onSelect: (Int) -> Unit = {},
    modifier: Modifier = Modifier,
    enabledAt: (Int) -> Boolean = { true },
    equalWeight: Boolean = false,
    labels: List<String>? = null,
    items: List<String>? = null,
    values: List<String>? = null,
    selectedIndex: Int? = null,
    index: Int? = null,
    onSelected: ((Int) -> Unit)? = null,
    onIndex: ((Int) -> Unit)? = null,
) {
    val all = labels ?: items ?: values ?: options
    SegmentRow(all.size, selectedIndex ?: index ?: selected, { all[it] }, onSelected ?: onIndex ?: onSelect, modifier, enabledAt, equalWeight)
}

@Composable
private fun SegmentRow(
    count: Int,
    chosen: Int,
    text: (Int) -> String,
    onPick: (Int) -> Unit,
    modifier: Modifier,
    enabledAt: (Int) -> Boolean,
    equalWeight: Boolean,
) {
    val shape = RoundedCornerShape(poolCornerSmall)
    FlowRow(
        modifier.padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        for (i in 0 until count) {
            val on = i == chosen
            val live = enabledAt(i)
            Box(
                (if (equalWeight) Modifier.weight(1f) else Modifier)
                    .heightIn(min = 36.dp)
                    .alpha(if (live) 1f else 0.45f)
                    .clip(shape)
                    .background(if (on) cyan else poolCard)
                    .border(1.dp, if (on) cyan else divider, shape)
                    .clickable(enabled = live) { onPick(i) }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(text(i), color = if (on) paper else ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
            }
        }
    }
}
