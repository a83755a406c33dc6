package ru.pelvovan.app.ui.client

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.neutral700

// Body of the accept-invite dialog: explanation text and the field for pasting the invite link.
@Composable
private fun ColumnScope.acceptInviteDialogContent(busy: Boolean, linkDelegate: MutableState<String>) {
    DialogText("Вас пригласили видеть ребёнка вторым родителем? Вставьте ссылку из сообщения целиком — ребёнок появится в «Детях». Сработает, только если приглашение отправили на ваш номер.", neutral700)
    Spacer(modifier = Modifier.height(12.dp))
    // Reading the state here makes this scope recompose on every edit. The field is disabled while
    // busy, and it is multi-line with at least two lines so a long pasted link stays readable.
    val s = linkDelegate.value
    PoolField(
        label = "Ссылка",
        value = s,
        onValueChange = { linkDelegate.value = it },
        placeholder = "https://…/invite/#…",
        singleLine = false,
        minLines = 2,
        enabled = !busy,
    )
}
/**
 * Full-width tappable row, at least 48dp tall to meet the Material minimum touch target even
 * though the text is only 13.5sp.
 */
@Composable
fun AcceptInviteLink(onClick: () -> Unit) {
    androidx.compose.foundation.layout.Box(
        modifier = androidx.compose.ui.Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = ru.pelvovan.app.core.design.poolScreenPadding),
        contentAlignment = androidx.compose.ui.Alignment.CenterStart
    ) {
        // The underline and cyan colour make the row read as a link. The whole row handles the
        // click, not only the text.
        androidx.compose.material3.Text(
            text = "Вам прислали ссылку-приглашение от другого родителя?",
            color = ru.pelvovan.app.core.design.cyan700,
            fontSize = 13.5.sp,
            lineHeight = 18.sp,
            textDecoration = androidx.compose.ui.text.style.TextDecoration.Underline
        )
    }
}
