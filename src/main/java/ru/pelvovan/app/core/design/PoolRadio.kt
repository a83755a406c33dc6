package ru.pelvovan.app.core.design

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A choice row: the radio mark, the title and a grey line under it; the whole row is the tap
 * target. label is another name of title; description and note of subtitle.
 */
@Composable
fun PoolRadio(
    selected: Boolean,
    onClick: () -> Unit,
    title: String = "",
    subtitle: String? = null,
    label: String? = null,
    description: String? = null,
    note: String? = null,
) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = onClick, colors = RadioButtonDefaults.colors(selectedColor = cyan, unselectedColor = neutral500))
        Spacer(Modifier.width(4.dp))
        Column(Modifier.weight(1f)) {
            Text(label ?: title, color = ink, fontSize = 15.sp, lineHeight = 20.sp)
            (subtitle ?: description ?: note)?.let { Text(it, color = neutral700, fontSize = 13.sp, lineHeight = 18.sp) }
        }
    }
}
