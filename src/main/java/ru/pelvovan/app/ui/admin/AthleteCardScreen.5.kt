package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.poolDate
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.AthleteCard
import ru.pelvovan.app.data.remote.ClientMonth

// Month rows of an athlete card: visits, payment and certificate.
@Composable
private fun CardMonthRows(card: AthleteCard, month: ClientMonth, onReview: Boolean, quiet: Boolean = false) {
    val subs = card.subscriptions.filter {
        // Dates are compared as ISO text, so "-31" is a safe upper bound even for shorter months;
        // a subscription counts if its range overlaps the month at all.
        it.status != "canceled" && it.validFrom <= "${month.month}-31" && it.validTo >= "${month.month}-01"
    }
    // The latest end among overlapping subscriptions; null when none overlap.
    val subTo = subs.maxOfOrNull { it.validTo }
    Column(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(horizontal = poolScreenPadding)) {
            SectionKicker(monthTitle("${month.month}-01"))
        }
        LabeledRow("Посещения", visitsText(month))
        LabeledRow("Оплата", payText(month, subTo, onReview), valueColor = if (payBad(month) && !quiet) magenta700 else ink)
        // A null certRequired counts as required, so only an explicit false mutes the highlight.
        LabeledRow("Справка", certMonthText(month), valueColor = if (month.certState != "valid" && month.certRequired != false && !quiet) magenta700 else ink)
    }
}

/** Formats an archive date, appending the year when it differs from the current one. */
private fun archivedOn(value: String): String {
    val date = poolDate(value)
    // Null when the value doesn't parse, and then no year is appended.
    val year = date?.take(4)
    return formatDate(value) + if (year != null && year != today().take(4)) " $year" else ""
}
