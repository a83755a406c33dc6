/*
 * Lays out a queue row's buttons inside a Row. A compact secondary documents button appears only
 * when documentsAthlete yields an id, followed by a compact destructive reject button. Each click
 * only writes into the states passed in.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.data.remote.PoolRequest

/** Кнопки действий в ряду очереди «Нужно решить». */
@Composable
internal fun RowScope.InboxRowButtons(
    request: PoolRequest,
    documentsFor: MutableState<String?>,
    rejectingRequest: MutableState<PoolRequest?>,
) {
    // A null id from documentsAthlete hides the documents button entirely.
    documentsAthlete(request)?.let { id ->
        val onDocuments = remember(id) { InboxDocumentsAction(id, documentsFor) }
        PoolButton("Анкета", onDocuments, PoolButtonVariant.Secondary, compact = true)
    }
    // Keyed on the request, so recomposition reuses this handler until the row's request changes.
    val onReject = remember(request) { InboxRejectAction(request, rejectingRequest) }
    PoolButton("Отклонить", onReject, PoolButtonVariant.Ghost, destructive = true, compact = true)
}
