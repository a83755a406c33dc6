/*
 * Provides two section headings in the same uppercase cyan700 labelSmall style: a plain
 * SectionKicker and FoldKicker, a row that reports taps. FoldKicker keeps no open state. The
 * caller must flip open in onToggle and pass the new value back, or the arrow never changes.
 */
package ru.pelvovan.app.core.design

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Small uppercase heading over a group of rows; label is another name of text. */
@Composable
fun SectionKicker(text: String = "", modifier: Modifier = Modifier, label: String? = null) {
    // label beats text; with neither given, the heading is an empty string that still takes its
    // padding.
    Text(
        (label ?: text).uppercase(),
        color = cyan700,
        style = MaterialTheme.typography.labelSmall,
        modifier = modifier.padding(top = 14.dp, bottom = 6.dp),
    )
}

/** Kicker that folds a group: «▸»/«▾», the title, the count when above zero, and an optional tag. */
@Composable
fun FoldKicker(
    title: String,
    count: Int,
    open: Boolean,
    onToggle: () -> Unit,
    note: String? = null,
    dense: Boolean = true,
) {
    Row(
        Modifier.fillMaxWidth()
            .clickable(onClick = onToggle)
            .padding(horizontal = poolScreenPadding, vertical = if (dense) 8.dp else 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // For example, open false, title "Groups" and count 3 give "▸ GROUPS · 3"; a count of 0 or
        // below drops the suffix.
        Text(
            (if (open) "▾ " else "▸ ") + title.uppercase() + if (count > 0) " · $count" else "",
            color = cyan700,
            style = MaterialTheme.typography.labelSmall,
        )
        if (note != null) {
            Spacer(Modifier.width(8.dp))
            // The note tag is always drawn in the Wait tone, whatever the group holds.
            Tag(note, RowStatus.Wait)
        }
    }
}
