package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolCornerSmall

// Rubric choice dialog: a scrollable list of selectable rows, each with a title,
// an optional note and a "selected" tag.
@Composable
fun RubricChoiceDialog(
    title: String,
    choices: List<RubricChoice>,
    selected: String?,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // A tap on a row only calls onPick. Nothing here closes the dialog on a pick.
    PoolDialog(title = title, onDismiss = onDismiss, actions = {
        PoolButton("Отмена", onDismiss, PoolButtonVariant.Secondary)
    }) {
        // The 420.dp cap with its own scroll keeps a long list inside the dialog, so the Cancel
        // action stays on screen.
        Column(modifier = Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
            // An empty list leaves only the title and Cancel.
            choices.forEach { c ->
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(poolCornerSmall))
                        .clickable { onPick(c.key) }.padding(vertical = 9.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weight 1f gives the text all width left after the tag, so long titles wrap
                    // instead of pushing the tag off the row.
                    Column(Modifier.weight(1f)) {
                        Text(
                            c.title, color = if (c.key == selected) cyan700 else ink,
                            fontSize = 16.sp, fontWeight = if (c.key == selected) FontWeight.SemiBold else FontWeight.Normal,
                            lineHeight = 21.sp,
                        )
                        c.note?.let {
                            Text(it, color = neutral700, fontSize = 13.sp, lineHeight = 17.sp)
                        }
                    }
                    // With selected null no row matches, so none is highlighted or tagged. Rows
                    // sharing the selected key are all marked.
                    if (c.key == selected) {
                        Spacer(Modifier.width(8.dp))
                        Tag("выбрано", RowStatus.Wait)
                    }
                }
            }
        }
    }
}
