package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.FileViewer
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolTheme
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.poolMonoUpper
import ru.pelvovan.app.core.design.poolScreenPadding

/**
 * This order sets the order of the missing-field titles shown in the summary.
 */
private val CONTRACT_KEYS = listOf(
    KEY_CONTRACT_NUMBER to "Номер договора",
    KEY_CONTRACT_DATE to "Дата договора",
    KEY_PASSPORT_SERIES to "Серия паспорта",
    KEY_PASSPORT_NUMBER to "Номер паспорта",
    KEY_PASSPORT_ISSUED to "Кем выдан",
    KEY_PASSPORT_DATE to "Дата выдачи",
    KEY_ADDRESS to "Адрес регистрации",
)

/** Athlete questionnaire screen: loading, error, or the document list with a toast and file viewer. */
@Composable
fun AthleteDocumentsScreen(athleteId: String, onBack: () -> Unit) {
    val pool = LocalPool.current
    val model: DocumentsViewModel = viewModel(
        factory = viewModelFactory { initializer { DocumentsViewModel(pool.api) } },
    )
    val state by model.state.collectAsStateWithLifecycle()

    // Keyed on the id, so opening a different athlete reloads the data.
    LaunchedEffect(athleteId) { model.open(athleteId) }

    // Both the system back handler and the header call this, so the model is always closed before
    // leaving.
    val leave = {
        model.close()
        onBack()
    }
    PoolBackHandler(onBack = leave)

    // The view model outlives this screen and may still hold the previous athlete's state, so a
    // document is used only when its id matches the one requested.
    val mine = state.athleteId == athleteId
    val doc = state.doc?.takeIf { mine }

    // While loading, or while the state still belongs to another athlete, show the spinner only if
    // this athlete has no document yet. During a refresh the current document stays on screen.
    if (state.loading || !mine) {
        if (doc == null) {
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding)) {
                ScreenHeader(title = "Анкета", onBack = leave)
                Loading()
            }
            return
        }
    }

    // Reaching here with no document means loading finished for this athlete without one, so show
    // the error with a retry.
    if (doc == null) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding)) {
            ScreenHeader(title = "Анкета", onBack = leave)
            ErrorState(
                title = "Анкета не загрузилась",
                description = state.error,
                onRetry = model::refresh,
            )
        }
        return
    }

    val values = state.values
    val readOnly = doc.archivedAt != null

    // A key counts as missing when it is absent or blank. For example, with only the number and
    // date filled, 5 of the 7 are missing.
    val missingTitles = CONTRACT_KEYS.filter { (key, _) -> values[key].isNullOrBlank() }.map { it.second }
    val missing = missingTitles.size

    Box(modifier = Modifier.fillMaxSize()) {
        LazyColumn(modifier = Modifier.fillMaxWidth()) {

            if (readOnly) {
                item { TraineeReviewBanner(readOnly = "разбор оформления \u2014 только просмотр") }
            }

            // With no values, a placeholder replaces the contract sections, but attachments still
            // show.
            if (values.isEmpty()) {
                item {
                    Box(modifier = Modifier.fillParentMaxWidth()) {
                        EmptyAthletesCard(
                            title = "Анкета ещё не заполнена",
                            description = "Спортсмен заведёт её в приложении — после этого заполнится договор.",
                        )
                    }
                }
            } else {
                item {
                    ContractSummary(values = values, missing = missing, missingTitles = missingTitles)
                }
                item {
                    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = "ФИЗ. ЛИЦО".poolMonoUpper,
                            style = PoolTheme.type.mono,
                            color = PoolTheme.colors.ink3,
                            modifier = Modifier.weight(1f).padding(top = 10.dp, bottom = 4.dp),
                        )
                        TextButton(
                            onClick = { model.export("text/html") },
                            enabled = !state.busy,
                        ) {
                            Text("СКАЧАТЬ ДОГОВОР", style = PoolTheme.type.mono, color = PoolTheme.colors.ink2)
                        }
                    }
                }
                items(CONTRACT_SECTIONS) { section ->
                    DocumentGroup(
                        section = section,
                        values = values,
                        onSave = model::save,
                        enabled = !state.busy,
                    )
                }
            }

            item { Attachments(doc = doc, state = state, model = model) }

            // Extra space at the end so the last item can scroll clear of the toast drawn over the
            // list.
            item { Spacer(modifier = Modifier.height(120.dp)) }
        }

        PoolToastHost(message = state.message, onDismiss = model::clearMessage)
    }

    state.viewing?.let { file ->
        FileViewer(file = file, onClose = model::closeFile)
    }
}
