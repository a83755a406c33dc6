package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_plus

@Composable
fun BlogArticlesPart(
    state: PoolSettingsState,
    vm: PoolSettingsViewModel,
    header: @Composable () -> Unit,
) {
    // Declared before the early returns below, so it stays in composition while the rubrics page
    // or the editor is open and loads only once per entry into this section.
    LaunchedEffect(Unit) { vm.loadArticles() }
    // `rememberSaveable`, не `remember`: открытая статья и фильтр переживают
    // смену конфигурации.
    var editing by rememberSaveable { mutableStateOf<String?>(null) } // uuid, «new», null — список
    var openRubrics by rememberSaveable { mutableStateOf(false) }
    // Фильтр списка: uuid рубрики, «none» — без рубрики, «all» — все. По умолчанию — все.
    var filter by rememberSaveable { mutableStateOf("all") }
    // Plain remember: the filter dialog closes on configuration change, unlike the filter itself.
    var choosingFilter by remember { mutableStateOf(false) }

    // On the same block type key, the title from the server replaces the built-in one.
    val titles = BLOCK_TITLES + (state.articles?.blockTypes ?: emptyMap())
    val options = state.articles?.rubrics.orEmpty()
    // Фильтр мог указывать на удалённую рубрику — тогда смотреть некуда. Откатываем к «все».
    val shownFilter = when (filter) {
        "all", "none" -> filter
        else -> if (options.any { it.id == filter }) filter else "all"
    }

    // Свежий черновик уехал как новый: запоминаем под его uuid.
    LaunchedEffect(state.articleDone) {
        // A null result does nothing. A non-null one is acknowledged right after, so the same
        // result is not applied twice.
        val done = state.articleDone ?: return@LaunchedEffect
        // Only the editor that produced the save is switched. A new draft opened as "new" moves to
        // its uuid, and any other open article is left alone.
        if (editing == (done.from ?: "new")) editing = done.to
        vm.articleDoneTaken(done)
    }

    // The rubrics page takes precedence over the editor, and the editor over the list.
    if (openRubrics) {
        BlogRubricsPage(state, vm) { vm.clearError(); openRubrics = false }
        return
    }

    editing?.let { uuid ->
        // Рубрику фильтра передаём в редактор, кроме «все» и «без рубрики».
        key(uuid) {
            // key(uuid) rebuilds the editor when the uuid changes, including the "new" to uuid
            // switch after the first save.
            ArticleEditorPage(uuid, titles, state, vm, shownFilter.takeIf { it != "all" && it != "none" }) {
                vm.clearError()
                editing = null
            }
        }
        return
    }

    val articles = state.articles
    if (articles == null) {
        Column(Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding)) {
            header()
            // Ошибка не прячется за крутилкой навсегда: иначе её не по чему повторить.
            state.articlesFailed?.let {
                ErrorState("Статьи не загрузились", it, vm::loadArticles)
            } ?: Loading()
        }
        return
    }

    val shown = articles.items.filter { item ->
        when (shownFilter) {
            "all" -> true
            "none" -> item.withoutRubric()
            // Статьи неактивной рубрики в её фильтр не попадают.
            else -> item.rubricId == shownFilter && item.rubric?.active != false
        }
    }
    // Ряды получают id показанного списка для перестановки.
    val shownIds = shown.map { it.id }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Column(Modifier.padding(horizontal = poolScreenPadding)) {
            header()
            SettingsNote(
                "Статьи для родителей — о пользе плавания и не только. Порядок — как на сайте, сверху вниз. " +
                    "«Показывать на сайте» — статья сразу видна в «Блоге» на сайте; черновик там не виден.",
            )
            Spacer(Modifier.height(10.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Disabled while a save is in progress.
                PoolButton(
                    "Новая статья",
                    onClick = {
                        vm.clearError()
                        editing = "new"
                    },
                    enabled = !state.saving,
                    icon = Res.drawable.ic_plus,
                )
                PoolButton(
                    "Рубрики",
                    onClick = {
                        vm.clearError()
                        openRubrics = true
                    },
                    variant = PoolButtonVariant.Secondary,
                )
            }

            // Фильтр открывается диалогом выбора рубрики.
            Spacer(Modifier.height(12.dp))
            val label = rubricFilterLabel(shownFilter, options)
            RubricFilterRow(
                label = label,
                count = shown.size,
                onClick = { choosingFilter = true },
                onClear = if (shownFilter != "all") ({ filter = "all" }) else null,
            )

            Spacer(Modifier.height(6.dp))
        }
        when {
            // The order matters: no articles at all comes first, then the empty "without rubric"
            // case, then an empty rubric.
            articles.items.isEmpty() ->
                EmptyState("Статей пока нет", "Напишите первую — например, чем плавание полезно для осанки и сна.")
            shown.isEmpty() && shownFilter == "none" ->
                EmptyState("Все статьи в рубриках", "Статей без рубрики нет.")
            shown.isEmpty() ->
                EmptyState("В этой рубрике статей нет", "Новая статья, начатая отсюда, сразу встанет в эту рубрику.")
        }
        shown.forEachIndexed { index, item ->
            ArticleRow(
                item = item,
                state = state,
                isFirst = index == 0,
                isLast = index == shown.lastIndex,
                onMove = { delta ->
                    vm.moveInList(shownIds, item.id, delta) { ids ->
                        vm.reorderArticles("persons_portal_articles", ids)
                    }
                },
                onOpen = {
                    vm.clearError()
                    vm.openArticle(item.id)
                    editing = item.id
                },
            )
        }
        Spacer(Modifier.height(96.dp))
    }

    if (choosingFilter) {
        val choices = buildList {
            // "All" comes first and "without rubric" last, with rubrics in server order between
            // them.
            add(RubricChoice("all", "Все статьи", plural(articles.items.size, "статья", "статьи", "статей")))
            options.forEach { r ->
                val n = articles.items.count { it.rubricId == r.id }
                add(RubricChoice(r.id, r.title, plural(n, "статья", "статьи", "статей")))
            }
            add(RubricChoice("none", "Без рубрики", plural(articles.items.count { it.withoutRubric() }, "статья", "статьи", "статей")))
        }
        RubricChoiceDialog(
            title = "Показать статьи",
            choices = choices,
            selected = shownFilter,
            onSelect = {
                filter = it
                choosingFilter = false
            },
            onDismiss = { choosingFilter = false },
        )
    }
}
