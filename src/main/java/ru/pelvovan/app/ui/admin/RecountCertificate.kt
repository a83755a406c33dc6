/*
 * Recounts a staff certificate. Sick-leave certificates with recalcReceipts get a preview, and a
 * manual one with lessons and month cells is stored for the user. Otherwise the recount is
 * submitted as approved with resolution makeup.
 */
package ru.pelvovan.app.ui.admin

import kotlinx.coroutines.flow.update
import ru.pelvovan.app.data.remote.StaffCertificate
import ru.pelvovan.app.data.remote.StaffReviewRequest
import ru.pelvovan.app.data.remote.certificatePreview

internal suspend fun AdminViewModel.runRecountCertificate(certificate: StaffCertificate) {
    try {
        val preview = if (certificate.recalcReceipts != null && certificate.kind == "sick_leave") {
            // A failed preview call gives null, so the certificate goes to direct submission.
            runCatching { api.certificatePreview(certificate.id) }.getOrNull()
        } else null
        // Manual previews with month cells are shown to the user instead of being submitted right away.
        if (preview?.manual == true && preview.lessons > 0 && !preview.cells?.months.isNullOrEmpty()) {
            _state.update {
                it.copy(
                    recountCells = RecountCells(certificate, preview),
                )
            }
            return
        }
        submitRecount(certificate, StaffReviewRequest(status = "approved", resolution = "makeup"), false)
    } finally {
        // Cleared on every path, including the early return and exceptions from submitRecount.
        recountBusy = false
    }
}
