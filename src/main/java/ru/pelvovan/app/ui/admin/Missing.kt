package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolScreenPadding

/** Вкладки «Кому напомнить»: название, вид напоминания для сервера и текст кнопки. */
enum class Missing(val title: String, val kind: String, val remind: String) {
    CERT("Справка", "cert", "Напомнить о справке"),
    DOCS("Анкета", "docs", "Напомнить об анкете"),
    UNPAID("Оплата", "payment", "Напомнить об оплате"),
}

/** Пустая вкладка: всем напомнили или напоминать некому. */
@Composable
fun CaughtUp(text: String) = EmptyState(text)

/** Сноска под списком. */
@Composable
fun ListFootnote(text: String) = Text(
    text, Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding), color = neutral700, fontSize = 12.5.sp, lineHeight = 16.sp,
)

/** Месяц «yyyy-MM» словом: «октябрь 2026». */
fun monthName(period: String): String = monthTitle("${period.take(7)}-01")
