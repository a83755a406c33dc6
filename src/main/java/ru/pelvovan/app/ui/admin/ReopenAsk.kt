/*
 * Holds one staff certificate with an optional reopen preview and result; both start null and busy
 * starts false.
 */
package ru.pelvovan.app.ui.admin

import ru.pelvovan.app.data.remote.ReopenPreview
import ru.pelvovan.app.data.remote.ReopenResult
import ru.pelvovan.app.data.remote.StaffCertificate

data class ReopenAsk(
    val cert: StaffCertificate,
    val preview: ReopenPreview? = null,
    val busy: Boolean = false,
    val done: ReopenResult? = null,
)
