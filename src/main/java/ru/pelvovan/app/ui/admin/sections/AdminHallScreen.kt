/*
 * Runs the hall-of-fame admin from its own HallViewModel, where state.board carries the season,
 * the nominations and the awarded titles. One NominationBlock is drawn per nomination. Candidates
 * are loaded per nomination only when asked, and their progress is tracked by nomination code in
 * candidatesLoading and candidatesFailed. The season arrows ask the view model to open the
 * neighbouring season computed by shiftSeason, and a single dialog adds, edits or deletes
 * nominations.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.FileViewer
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.Nomination
import ru.pelvovan.app.data.remote.NominationForm
import ru.pelvovan.app.poolViewModel
import ru.pelvovan.app.ui.admin.AdminViewModel

/** «Зал славы»: звания сезона по номинациям, кандидаты, номинации и выгрузка сезона. */
@Composable
fun AdminHallScreen(viewModel: AdminViewModel, onBack: () -> Unit) {
    val vm: HallViewModel = poolViewModel { HallViewModel(it.api) }
    val state by vm.state.collectAsStateWithLifecycle()
    PoolBackHandler(onBack = onBack)
    val board = state.board
    // Форма номинации: null — закрыта; номинация null внутри — новая.
    var editing by remember { mutableStateOf<List<Nomination?>?>(null) }

    Box(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.fillMaxSize()) {
            item("head") {
                Column(Modifier.padding(horizontal = poolScreenPadding)) {
                    // The subtitle reads, for example, «сезон 2026/27»; the season arrows and the
                    // CSV export appear only when the board has a season.
                    ScreenHeader("Зал славы", subtitle = board?.season?.let { "сезон $it" }, onBack = onBack)
                    state.rules?.let { Text(it, color = neutral700, fontSize = 13.sp) }
                    board?.season?.let { s ->
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            PoolButton("← сезон", { vm.openSeason(shiftSeason(s, -1)) }, PoolButtonVariant.Ghost)
                            PoolButton("сезон →", { vm.openSeason(shiftSeason(s, 1)) }, PoolButtonVariant.Ghost)
                        }
                    }
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        PoolButton("+ Номинация", { editing = listOf(null) }, PoolButtonVariant.Secondary)
                        board?.season?.let { s -> PoolButton("Итоги сезона CSV", { vm.exportSeason(s) }, PoolButtonVariant.Ghost) }
                    }
                }
            }
            when {
                // Error and loading placeholders apply only while no board is loaded; once it is
                // loaded, the nomination blocks stay on screen.
                board == null && state.error != null -> item("error") {
                    ErrorState(title = "Не удалось загрузить зал славы", text = state.error, onRetry = vm::refresh)
                }
                board == null -> item("loading", content = `ComposableSingletons$AdminHallScreenKt`.loadingItem)
                else -> {
                    // The empty-titles notice is added above the blocks, which are still listed so
                    // titles can be awarded from candidates.
                    if (board.titles.isEmpty()) item("empty", content = `ComposableSingletons$AdminHallScreenKt`.emptyTitlesItem)
                    // The «nomination:» prefix keeps these keys distinct from fixed keys such as
                    // «head» or «end», even when a code equals one of them.
                    items(board.nominations, key = { "nomination:${it.code}" }) { n ->
                        NominationBlock(n, state, vm) { editing = listOf(n) }
                    }
                }
            }
            item("end", content = `ComposableSingletons$AdminHallScreenKt`.bottomSpacerItem)
        }
        PoolToastHost(message = state.message, onShown = vm::clearMessage)
    }

    // The list's only element is destructured: null means a new nomination, otherwise it is the
    // one being edited, and the fields are seeded from it once per opening.
    editing?.let { (n) ->
        var code by remember { mutableStateOf(n?.code.orEmpty()) }
        var title by remember { mutableStateOf(n?.title.orEmpty()) }
        var icon by remember { mutableStateOf(n?.icon.orEmpty()) }
        var rule by remember { mutableStateOf(n?.rule.orEmpty()) }
        PoolDialog(if (n == null) "Новая номинация" else "Номинация", { editing = null }, {
            // Delete exists only for a stored nomination and closes the form straight away.
            if (n != null) PoolButton("Удалить", { vm.dropNomination(n.code); editing = null }, PoolButtonVariant.Ghost)
            PoolButton("Отмена", { editing = null }, PoolButtonVariant.Secondary)
            PoolButton("Сохранить", {
                // All fields are trimmed, and a blank icon or rule becomes null. An edit is
                // addressed by the original code, which cannot change because the code field is
                // disabled for existing nominations.
                val form = NominationForm(code.trim(), title.trim(), icon.trim().ifBlank { null }, rule.trim().ifBlank { null })
                if (n == null) vm.addNomination(form) else vm.editNomination(n.code, form)
                editing = null
            }, enabled = code.isNotBlank() && title.isNotBlank())
        }) {
            // Each keystroke drops everything but letters and digits, so spaces and punctuation
            // never reach the code.
            PoolField(code, { code = it.filter(Char::isLetterOrDigit) }, "Код латиницей", modifier = Modifier.fillMaxWidth(), enabled = n == null)
            PoolField(title, { title = it }, "Название", modifier = Modifier.fillMaxWidth())
            PoolField(icon, { icon = it }, "Значок", modifier = Modifier.fillMaxWidth())
            PoolField(rule, { rule = it }, "За что присуждают", modifier = Modifier.fillMaxWidth())
        }
    }
    // Any file set in state.viewing opens in FileViewer until it is closed via closeFile.
    state.viewing?.let { FileViewer(it, vm::closeFile) }
}

/**
 * Picks this nomination's titles and candidates by matching code. The candidate area shows a
 * loading note first, then a load button when loading failed or no candidates are present, and
 * only otherwise the candidate rows with «Присудить».
 */
@Composable
private fun NominationBlock(n: Nomination, state: HallState, vm: HallViewModel, onEdit: () -> Unit) {
    val titles = state.board?.titles.orEmpty().filter { it.nomination == n.code }
    val candidates = state.candidates.filter { it.nomination == n.code }
    Column(Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding, vertical = 6.dp)) {
        SectionKicker(listOfNotNull(n.icon, n.title).joinToString(" "))
        n.rule?.let { Text(it, color = neutral700, fontSize = 13.sp) }
        titles.forEach { t ->
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(t.athleteName, fontSize = 15.sp)
                PoolButton("Снять", { vm.removeTitle(t.id) }, PoolButtonVariant.Ghost)
            }
        }
        when {
            n.code in state.candidatesLoading -> Text("Кандидаты загружаются…", color = neutral700, fontSize = 13.sp)
            n.code in state.candidatesFailed || candidates.isEmpty() ->
                PoolButton("Кандидаты", { vm.loadCandidates(n.code) }, PoolButtonVariant.Ghost)
            else -> candidates.forEach { c ->
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(listOfNotNull(c.name, c.groupName, c.reason).joinToString(" · "), fontSize = 14.sp)
                    // award receives the nomination code and title plus the candidate's id and
                    // name.
                    PoolButton("Присудить", { vm.award(n.code, n.title, c.athleteId, c.name) }, PoolButtonVariant.Secondary)
                }
            }
        }
        PoolButton("Изменить номинацию", onEdit, PoolButtonVariant.Ghost)
    }
}

/** Сезон «2026/27» на [delta] лет раньше или позже. */
internal fun shiftSeason(season: String, delta: Int): String {
    // Reads the start year before '/' and shifts it: «2026/27» with -1 gives 2025 and «2025/26»,
    // and with +1 gives «2027/28». An unparsable year returns the season unchanged.
    val y = (season.substringBefore('/').toIntOrNull() ?: return season) + delta
    // The end is the next year modulo 100, padded to two digits: 2099 gives «2099/00», and 2008
    // gives «2008/09».
    return "$y/${((y + 1) % 100).toString().padStart(2, '0')}"
}
