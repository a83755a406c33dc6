/*
 * Shows the screen for attaching a certificate to a child's card, driven by the view model's state
 * and three local variables. Choosing a kind in the panel opens the upload dialog at once when
 * there is exactly one child; otherwise a child-pick dialog comes first, and picking a child opens
 * the upload dialog. The upload dialog asks the view model for estimates and uploads. When the
 * state reports the file as sent, the dialog closes.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.Athlete

/**
 * Экран прикладывания справки: выбор вида справки и ребёнка, затем диалог загрузки файла.
 */
@Composable
internal fun ClientCertSection(viewModel: ClientViewModel, onBack: () -> Unit) {
    val ui by viewModel.state.collectAsStateWithLifecycle()
    // A non-null certFor keeps the upload dialog open for that child, and certKind holds the kind
    // it was opened with.
    var certFor by remember { mutableStateOf<Athlete?>(null) }
    var certKind by remember { mutableStateOf(CertKind.ENTEROBIASIS) }
    // A non-null certPick keeps the child-pick dialog open for that kind.
    var certPick by remember { mutableStateOf<CertKind?>(null) }

    // Keyed on fileSent, so it reruns each time the flag changes. It closes the dialog only when
    // the flag is true, then reports back through sendingSeen.
    LaunchedEffect(ui.fileSent) {
        if (ui.fileSent) {
            certFor = null
            viewModel.sendingSeen()
        }
    }

    // Counts as loading only while no children are known yet. A reload with children already
    // listed keeps the panel enabled.
    val certLoading = ui.athletes.isEmpty() && ui.loading

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = poolScreenPadding),
    ) {
        ScreenHeader("Приложить справку", onBack = onBack)
        when {
            // The explanation shows only when the list is empty and nothing is loading. An empty
            // list during loading falls through to a disabled panel.
            ui.athletes.isEmpty() && !certLoading -> {
                Text(
                    "Справку прикладывают к карточке ребёнка, а детей в кабинете пока нет. " +
                        "Запишите ребёнка в группу — и справка станет нужна.",
                    modifier = Modifier.padding(vertical = 16.dp),
                    color = neutral700,
                    fontSize = 14.sp,
                    lineHeight = 19.sp,
                )
            }
            else -> {
                CertAttachPanel(
                    athletes = ui.athletes,
                    onKindPick = { kind ->
                        val only = ui.athletes.singleOrNull()
                        if (only != null) {
                            certKind = kind
                            certFor = only
                        } else {
                            certPick = kind
                        }
                    },
                    showAll = false,
                    isEnabled = !certLoading,
                    compact = false,
                )
                certFor?.let { child ->
                    CertificateDialog(
                        kind = certKind,
                        athleteName = child.fullName,
                        busy = ui.sendingFile,
                        estimate = ui.certEstimate,
                        sent = ui.infoOf(child).certificates,
                        onEstimate = { start, end ->
                            viewModel.estimateCertificate(child.id, start, end)
                        },
                        onSend = { doc, start, end, file ->
                            viewModel.uploadCertificateFile(child, doc, start, end, file)
                        },
                        onClose = {
                            certFor = null
                            viewModel.clearEstimate()
                        },
                    )
                }
                certPick?.let { kind ->
                    CertChildPickDialog(
                        kind = kind,
                        athletes = ui.athletes,
                        onPick = { child ->
                            certKind = kind
                            certFor = child
                            certPick = null
                        },
                        onDismiss = { certPick = null },
                    )
                }
            }
        }
    }
}
