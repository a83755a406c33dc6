/*
 * Sends payment reminders to the rows' athletes in batches and returns a count summary.
 */
package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.data.remote.MoneyRow
import ru.pelvovan.app.data.remote.RemindRequest

suspend fun remindPayments(model: MoneyViewModel, rows: List<MoneyRow>): String {
    var sent = 0
    // Batches hold at most 200 ids, and empty rows send no request.
    for (chunk in rows.map { it.athleteId }.chunked(200)) {
        sent += model.api.remind(RemindRequest("payment", chunk)).sent
    }
    return "Напомнили: $sent"
}
