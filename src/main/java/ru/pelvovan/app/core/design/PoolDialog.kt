/*
 * Shows a modal card through Compose's Dialog: a title, then the body slot, then an optional
 * right-aligned row of buttons. Several parameters are aliases for the same slot. Each slot is
 * resolved by an elvis chain, so the first non-null alias wins and the rest are ignored. The
 * dialog keeps no state of its own; whether it is shown and what happens on dismiss stay with the
 * caller.
 */
package ru.pelvovan.app.core.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

/**
 * Card dialog: title, the content, then the buttons in a row at the end. Tapping outside or back
 * calls onDismiss.
 * The parameters after content are the other names screens call the same things by.
 */
@Composable
fun PoolDialog(
    title: String,
    onDismiss: () -> Unit = {},
    actions: (@Composable RowScope.() -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    buttons: (@Composable RowScope.() -> Unit)? = null,
    footer: (@Composable RowScope.() -> Unit)? = null,
    confirm: (@Composable RowScope.() -> Unit)? = null,
    actionsContent: (@Composable RowScope.() -> Unit)? = null,
    body: (@Composable ColumnScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    // When onClose is given it takes precedence, so passing both onClose and onDismiss means
    // onDismiss is never called on a back press or an outside tap.
    Dialog(onDismissRequest = onClose ?: onDismiss) {
        // Clip comes before background so the paper fill takes the rounded corners; the padding
        // after them insets the title and content inside the card.
        Column(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(poolCorner))
                .background(paper)
                .padding(20.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleLarge, color = ink)
            Spacer(Modifier.height(12.dp))
            (body ?: content)()
            // The first non-null of the five button aliases is used; with actions and buttons both
            // passed, buttons is dropped. When all five are null, no spacer or row is emitted and
            // the card ends right after the content.
            val row = actions ?: buttons ?: footer ?: confirm ?: actionsContent
            if (row != null) {
                Spacer(Modifier.height(16.dp))
                // spacedBy with Alignment.End packs the buttons against the right edge with 8 dp
                // gaps, so a single button sits at the right rather than at the left.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                    verticalAlignment = Alignment.CenterVertically,
                    content = row,
                )
            }
        }
    }
}
