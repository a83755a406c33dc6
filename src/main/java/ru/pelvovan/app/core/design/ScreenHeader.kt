/*
 * Lays out a screen's top bar as one row: an optional back button, then a column of kicker, title
 * and subtitle that takes the remaining width. The alias parameters collapse by elvis chains
 * before layout. Whether there is a back handler also decides the row's start padding.
 */
package ru.pelvovan.app.core.design

import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Top of a screen: back button, an optional kicker above the title, and a grey line under it.
 * sub, hint and meta are other names screens give the subtitle; onBackClick another name of onBack.
 */
@Composable
fun ScreenHeader(
    title: String,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    titleMaxLines: Int = 1,
    kicker: String? = null,
    sub: String? = null,
    hint: String? = null,
    meta: String? = null,
    onBackClick: (() -> Unit)? = null,
) {
    // onBack beats onBackClick; with neither, no button is drawn.
    val back = onBack ?: onBackClick
    // Of the four subtitle names only the first non-null one is shown.
    val line = subtitle ?: sub ?: hint ?: meta
    // Start padding depends on the back button: 8 dp beside it, poolScreenPadding when there is
    // none.
    Row(
        Modifier.fillMaxWidth().padding(start = if (back != null) 8.dp else poolScreenPadding, end = poolScreenPadding, top = 10.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (back != null) {
            BackButton(back)
            Spacer(Modifier.width(6.dp))
        }
        // weight(1f) gives the column the width left after the button, which bounds the title so
        // its ellipsis at titleMaxLines can take effect.
        Column(Modifier.weight(1f)) {
            // The kicker is uppercased here, so callers pass it in normal case.
            if (kicker != null) Text(kicker.uppercase(), color = cyan700, style = MaterialTheme.typography.labelSmall)
            Text(title, style = MaterialTheme.typography.headlineSmall, maxLines = titleMaxLines, overflow = TextOverflow.Ellipsis)
            if (line != null) Text(line, color = neutral700, fontSize = 13.sp, lineHeight = 17.sp)
        }
    }
}
