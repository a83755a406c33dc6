package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.InkMuted
import ru.pelvovan.app.core.design.PoolCard
import ru.pelvovan.app.core.design.PoolEmpty
import ru.pelvovan.app.core.design.PoolLink
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.PoolTypography
import ru.pelvovan.app.core.design.SBList
import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.certs_no_uploaded
import ru.pelvovan.app.resources.ic_chevron
import ru.pelvovan.app.resources.ic_notebook

@Composable
private fun LazyItemScope.athletesItem(
    form: DocumentsForm,
    viewModel: ClientViewModel,
    state: State<ClientState>,
    switchTo: MutableState<Athlete?>,
) {
    Column(Modifier.padding(horizontal = PoolScreenPadding, vertical = 4.dp)) {
        val athletes = state.value.athletes
        // Null when the form's athleteId matches no athlete in the list, so no segment is shown as
        // active.
        val active = athletes.find { it.id == form.athleteId }
        PoolSegment(
            athletes,
            active,
            { it.firstName },
            { athlete ->
                if (athlete.id != form.athleteId) {
                    // При несохранённых правках в анкете только запоминаем выбранного ребёнка,
                    // а не открываем его документы сразу.
                    if (form.dirty) switchTo.value = athlete
                    else viewModel.openDocuments(athlete)
                }
            },
        )
    }
}

@Composable
private fun LazyItemScope.anketaItem(anketaStatus: String, missingCount: Int) {
    // The row has no open action, and its status is marked bad whenever at least one item is
    // missing.
    PaperRow(
        icon = Res.drawable.ic_notebook,
        title = "Анкета",
        status = anketaStatus,
        statusBad = missingCount > 0,
        onOpen = null,
    )
}

@Composable
private fun LazyItemScope.certificates(
    state: State<ClientState>,
    athlete: Athlete,
    viewModel: ClientViewModel,
    certFor: MutableState<Athlete?>,
) {
    val cs by state
    // Tapping the card only stores the athlete in certFor and opens nothing itself.
    PoolCard(horizontalPadding = 0.dp, onClick = { certFor.value = athlete }) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(athlete.firstName, style = PoolTypography.BodySemiBold, color = Ink)
            Icon(painterResource(Res.drawable.ic_chevron), null, Modifier.size(16.dp), tint = InkMuted)
        }
    }
    val certs = cs.certificates[athlete.id]
    // A missing map entry and an empty list both show the same "nothing uploaded" placeholder.
    if (certs.isNullOrEmpty()) {
        PoolEmpty(stringResource(Res.string.certs_no_uploaded))
    } else {
        SBList {
            // Keys are file ids, so each file id must appear only once in an athlete's list,
            // because Compose rejects duplicate keys in a lazy list.
            items(certs, key = { it.file.id }) { cert ->
                PoolLink(certTitle(cert)) { cert.file.id.let { fileId -> viewModel.openFile(fileId, certTitle(cert)) } }
            }
        }
    }
}

@Composable
private fun LazyItemScope.photoConsentItem(
    item: Athlete,
    viewModel: ClientViewModel,
    state: State<ClientState>,
) {
    val s by state
    // The busy flag comes from shared state, so one pending consent change affects this row for
    // every athlete.
    PhotoConsentRow(
        item,
        s.photoConsentBusy,
        { consent -> viewModel.setPhotoConsent(item, consent) },
    )
}
