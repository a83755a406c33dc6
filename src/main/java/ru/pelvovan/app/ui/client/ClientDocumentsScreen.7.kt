package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.Certificate

// One sent certificate row: its title, status tag, dates, review note and an optional open button.
@Composable
private fun SentCertificateRow(cert: Certificate, onOpen: (() -> Unit)?) {
    val (label, style) = certStatusTag(cert.status)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .poolBlock(),
        verticalAlignment = Alignment.Top,
    ) {
        // Weight 1 gives the text column all width the button leaves, so the button stays at the
        // row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                certTitle(cert),
                color = ink,
                fontSize = 14.5.sp,
                lineHeight = 19.sp,
            )
            Row(
                modifier = Modifier.padding(top = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Tag(label, style)
                // The spacer sits inside the let, so a null or blank createdAt leaves no date text
                // and no stray gap after the tag.
                cert.createdAt?.takeIf { it.isNotBlank() }?.let { sent ->
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "отправлена ${formatDate(sent)}",
                        color = neutral700,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                    )
                }
            }
            // The end date shows only for "approved" status; a null or blank validTo shows
            // nothing.
            if (cert.status == "approved") {
                cert.validTo?.takeIf { it.isNotBlank() }?.let { until ->
                    Text(
                        "действует до ${formatDate(until)}",
                        color = neutral700,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
            }
            // The review note shows only for "rejected" status, in «» quotes; a blank note counts
            // as absent.
            if (cert.status == "rejected") {
                cert.reviewNote?.takeIf { it.isNotBlank() }?.let { note ->
                    Text(
                        "«$note»",
                        color = magenta700,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
            }
        }
        // With a null onOpen the row has neither button nor spacer.
        if (onOpen != null) {
            Spacer(Modifier.width(8.dp))
            PoolButton("Открыть", onClick = onOpen, variant = PoolButtonVariant.Ghost, compact = true)
        }
    }
}
