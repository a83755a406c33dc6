/*
 * Builds the client screen that lists media posts for one athlete as a single lazy column. It
 * reads the view model's UI state with lifecycle awareness and passes that state to helper
 * composables. The order is a header, an optional athlete picker, a note, then exactly one of a
 * loading, error, empty or post-list body, and a footer. The two remembered values hold a chosen
 * id and a hiding flag across recompositions and are shared with the picker and post items.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.poolScreenPadding

@Composable
fun ClientMediaScreen(
    viewModel: ClientViewModel,
    onBack: () -> Unit,
) {
    val state = viewModel.uiState.collectAsStateWithLifecycle()
    // If no athlete matches the selected id, the first athlete is shown instead; with an empty
    // list, athlete is null.
    val athlete = clientMediaState(state).athletes.firstOrNull { it.id == clientMediaState(state).selectedAthleteId }
        ?: clientMediaState(state).athletes.firstOrNull()
    val shots = clientMediaState(state).visibleMedia()
    // Starts as null and is handed to the picker, so its value persists across recompositions but
    // not across leaving the screen.
    val chosenId = remember { mutableStateOf<String?>(null) }
    val hiding = remember { mutableStateOf(false) }
    PoolScaffold {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Column(Modifier.padding(horizontal = poolScreenPadding)) {
                    ScreenHeader(
                        title = "Фото и видео",
                        subtitle = "от тренера",
                        onBackClick = onBack,
                    )
                }
            }

            // The athlete picker only makes sense when there is a choice.
            if (clientMediaState(state).athletes.size > 1) {
                item { athletePicker(athlete, chosenId, state) }
            }

            item {
                Column(Modifier.padding(horizontal = poolScreenPadding, vertical = 6.dp)) {
                    // listOfNotNull drops a missing name, so with a null athlete the note is just
                    // the fixed sentence and has no leading separator.
                    NoteText(
                        listOfNotNull(
                            athlete?.fullName,
                            "Снимки хранятся две недели, потом пропадают.",
                        ).joinToString(". "),
                    )
                }
            }

            when {
                // Branches are checked in order, and loading or failure replace the list only
                // while media is empty, so already loaded posts stay visible during a reload or
                // after a failed refresh.
                clientMediaState(state).mediaLoading && clientMediaState(state).media.isEmpty() -> item { loadingPlaceholder() }
                clientMediaState(state).mediaFailed && clientMediaState(state).media.isEmpty() -> item {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = poolScreenPadding, vertical = 12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        NoteText("Снимки не загрузились.")
                        Spacer(Modifier.height(8.dp))
                        // Keyed on viewModel, so the button keeps the same click lambda across
                        // recompositions.
                        val retry = remember(viewModel) { viewModel::retryMedia }
                        PoolButton(
                            text = "Повторить",
                            onClick = retry,
                            variant = PoolButtonVariant.Secondary,
                            fullWidth = true,
                        )
                    }
                }
                // Emptiness is judged on the visible subset, not the full list. Otherwise each
                // post gets the key "post-" plus its id, so ids must be unique within the list.
                shots.isEmpty() -> item { emptyPlaceholder() }
                else -> shots.forEach { post ->
                    item(key = "post-${post.id}") {
                        mediaPostItem(post, viewModel, state, hiding)
                    }
                }
            }

            // Added after whichever body branch ran, so the footer appears in every state.
            item { footerPlaceholder() }
        }
    }
}
