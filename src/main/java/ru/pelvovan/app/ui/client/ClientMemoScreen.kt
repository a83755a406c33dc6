/*
 * Shows the client memo as a lazy list with three items: a padded header, the memo content, and a
 * bottom spacer. The last two take their content lambdas from
 * ComposableSingletonsClientMemoScreen. MEMO holds the memo entries as annotated strings, and only
 * the payment entry carries extra styling.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.poolScreenPadding

/**
 * Colour of the single highlighted word in the payment entry of MEMO.
 */
private val MemoRed = Color(0xFFB71C1C)

/** Памятка клиента: справки, оплата, пропуски и что взять с собой. */
@Composable
fun ClientMemoScreen(onBack: () -> Unit) {
    // The same onBack callback is also passed to ScreenHeader below.
    PoolBackHandler(onBack = onBack)
    LazyColumn(Modifier.fillMaxWidth()) {
        item {
            // Horizontal padding is applied here to the header item only, not to the whole list.
            Column(Modifier.padding(horizontal = poolScreenPadding)) {
                ScreenHeader("Памятка", "что взять с собой и как предупредить о пропуске", onBack)
            }
        }
        // Item content is passed as stored lambdas rather than inline blocks, and the spacer item
        // stays last.
        item(content = ComposableSingletonsClientMemoScreen.memoItem)
        item(content = ComposableSingletonsClientMemoScreen.memoBottomSpacerItem)
    }
}

/**
 * Shown in this order as bulleted rows: test results, health group, payment, absence, what to
 * bring, arrive early.
 */
internal val MEMO = listOf(
    AnnotatedString("Детям до 12 лет — справка на энтеробиоз раз в три месяца, без неё в воду не пускают."),
    AnnotatedString("С 12 лет — справка о группе здоровья: допуск к воде появится, когда её проверит и примет администратор."),
    buildAnnotatedString {
        append("Абонемент оплачивается до 5 числа ")
        // withStyle styles only the text appended inside its block, so only "текущего" is red and
        // bold.
        withStyle(SpanStyle(color = MemoRed, fontWeight = FontWeight.Bold)) {
            append("текущего")
        }
        // Appended after the styled block, so it returns to the default style.
        append(" месяца по квитанции из раздела «Квитанции»; оплата отмечается сама.")
    },
    AnnotatedString("Не сможете прийти — нажмите «Не придём» у тренировки, тренер увидит заранее. Восстановление — только по больничному. Заболели — приложите справку."),
    AnnotatedString("С собой: шапочка, очки, купальные принадлежности, сменная обувь, полотенце."),
    AnnotatedString("Приходите заранее, чтобы спокойно переодеться."),
)
