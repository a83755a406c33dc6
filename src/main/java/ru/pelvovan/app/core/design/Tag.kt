package ru.pelvovan.app.core.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Tone of a row or tag: done, waiting, needs action, neutral; ink is its strong colour. */
enum class RowStatus(val ink: Color) { Ok(Cyan600), Wait(Magenta600), Crit(Magenta700), Info(Neutral600) }

/** Small tinted label in the tone of its status; label is another name of text. */
@Composable
fun Tag(text: String = "", status: RowStatus = RowStatus.Info, modifier: Modifier = Modifier, label: String? = null) {
    val (fill, tone) = when (status) {
        RowStatus.Ok -> cyan100 to Cyan800
        RowStatus.Wait -> magenta100 to Magenta800
        RowStatus.Crit -> magenta700 to paper
        RowStatus.Info -> neutral200 to neutral700
    }
    Text(
        label ?: text,
        color = tone,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 15.sp,
        modifier = modifier.clip(RoundedCornerShape(poolCornerTiny)).background(fill).padding(horizontal = 8.dp, vertical = 3.dp),
    )
}

/** Count of unread messages, in the needs-action tone. */
@Composable
fun UnreadTag(text: String) {
    Tag(text, RowStatus.Crit)
}
