/*
 * Shows a fixed, scrollable screen that sends the user to a web office for payment work. It has a
 * header with back navigation, a title, an explanation, and a button that opens the office URL
 * through openUrl. The same address appears as plain text under the button. The screen keeps no
 * state of its own: scroll position comes from rememberScrollState, and leaving is handled by the
 * caller's onBack.
 */
package ru.pelvovan.app.ui.accountant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.openUrl

const val ACCOUNTANT_OFFICE_URL: String = "https://cabinet.example/office/"

// Адрес без схемы и завершающего слэша — для показа под кнопкой.
val ACCOUNTANT_OFFICE_ADDRESS: String = ACCOUNTANT_OFFICE_URL.removePrefix("https://").trimEnd('/')

const val ACCOUNTANT_OFFICE_TITLE: String = "Оплаты и квитанции — в кабинете на сайте"

const val ACCOUNTANT_OFFICE_TEXT: String =
    "Сетка оплат, выписка банка, отметка оплаты, квитанции и сверка денег — в кабинете сотрудников. Вход тем же номером телефона и паролем, что в приложение."

@Composable
fun AccountantOfficeScreen(onBack: () -> Unit) {
    // verticalScroll keeps the text and button reachable on short screens. Vertical padding is
    // zero, so the header and the Spacers supply all the vertical spacing.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = poolScreenPadding, vertical = 0.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The subtitle is fixed text.
        ScreenHeader(title = "Бухгалтерия", subtitle = "клуб «Волна»", onBack = onBack)
        Spacer(Modifier.height(8.dp))
        Text(ACCOUNTANT_OFFICE_TITLE, color = ink, fontSize = 19.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp)
        Spacer(Modifier.height(8.dp))
        Text(ACCOUNTANT_OFFICE_TEXT, color = neutral700, fontSize = 14.sp, lineHeight = 19.sp)
        Spacer(Modifier.height(20.dp))
        // The click passes the full URL, scheme included, to openUrl, while the shortened address
        // is only shown below.
        PoolButton(
            text = "Открыть кабинет",
            onClick = { openUrl(ACCOUNTANT_OFFICE_URL) },
            primary = true,
        )
        Spacer(Modifier.height(10.dp))
        Text(ACCOUNTANT_OFFICE_ADDRESS, color = neutral700, fontSize = 13.sp, lineHeight = 17.sp)
        // The final spacer leaves room under the address when the column is scrolled to its end.
        Spacer(Modifier.height(28.dp))
    }
}
