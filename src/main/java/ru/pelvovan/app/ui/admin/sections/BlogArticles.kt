/*
 * Builds the admin section for blog articles in Jetpack Compose: a filterable, reorderable article
 * list, a block-based article editor with a preview screen, and the inline star and link markup
 * used in article text. BlogArticlesPart uses saved UI state to show the rubrics page, the editor
 * for one article (keyed by its id or "new"), or the list; all data and actions go through
 * PoolSettingsState and PoolSettingsViewModel. The editor keeps an ArticleForm of keyed blocks and
 * compares it with a baseline built from the loaded article. It routes picked images to upload
 * slots named "<form>/<place>" and sends the form as a PoolArticleRequest on save. The bold,
 * italic and link buttons of ArticleTextField call toggleMark and the link helpers, which read
 * markup through markSpans with the same INLINE pattern appendInline uses for the preview, so
 * toggled marks match what the preview renders.
 */
package ru.pelvovan.app.ui.admin.sections

import kotlin.text.Regex
import ru.pelvovan.app.data.remote.PoolArticleRow
import ru.pelvovan.app.data.remote.POOL_ARTICLE_BLOCKS_MAX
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
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.data.remote.BlogRubricOption
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolCornerSmall
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.PoolArticle
import ru.pelvovan.app.data.remote.PoolArticleBlock
import ru.pelvovan.app.data.remote.PoolArticleRequest
import ru.pelvovan.app.data.remote.rubricIdJson
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.core.design.Ink
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.ColumnScope
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.magenta700
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import ru.pelvovan.app.core.design.divider
import androidx.compose.ui.draw.alpha
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.TextAlign
import ru.pelvovan.app.core.design.Cyan
import ru.pelvovan.app.core.design.Divider
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolCornerSmall
import ru.pelvovan.app.core.design.Surface
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.KeyboardType
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.neutral800
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import ru.pelvovan.app.core.design.cyan
import ru.pelvovan.app.core.design.cyan100
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.buildAnnotatedString
import kotlin.comparisons.minOf
import ru.pelvovan.app.core.design.neutral200
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import java.util.Locale

private const val NEW_ARTICLE = "new"

const val ARTICLES_TITLE = "Полезная информация"

const val RUBRIC_NONE = "none"

const val RUBRIC_ALL = "all"

/**
 * Formatting levels are bit flags that double as star counts: ITALIC 1 and BOLD 2 together make 3,
 * the `***` pair. The code adds or removes one level with `stars xor bit`; for example, 3 xor 2 =
 * 1 turns a bold-italic pair into an italic one.
 */
private const val BOLD = 2

private const val ITALIC = 1

// Маркер пункта списка в начале строки: тире, точка-буллет, звёздочка
// или номер из одной-двух цифр с точкой либо скобкой.
private val ITEM_MARKER = Regex("^(?:[-–—•*]|\\d{1,2}[.)])\\s+")

/**
 * Upload place of an image block, built from BlockForm.key rather than the list index, so a block
 * keeps its place when blocks are moved; for example, key 7 gives "block/7".
 */
private fun blockPlace(key: Int) = "block/$key"

private const val COVER_PLACE = "cover"

// Лимиты длины полей статьи.
private const val TITLE_MAX = 200

/**
 * Field limits are applied while typing with take(), so pasted text beyond a limit is cut off
 * rather than refused.
 */
private const val LEAD_MAX = 500

private const val HEADING_MAX = 200

private const val TEXT_MAX = 5000

private const val CAPTION_MAX = 300

private const val ITEM_MAX = 500

private const val LIST_ITEMS_MAX = 50

/**
 * Matches one character that is neither regex whitespace nor one of the listed space code points.
 * INLINE uses the same class to require that bold and italic markers open right before such a
 * character and close right after one, so "* a *" is not italic.
 */
private const val NOT_SPACE = "[^\\s\u00A0\u1680\u2000-\u200A\u2028\u2029\u202F\u205F\u3000\uFEFF]"

// Ссылки «[текст](url)», «***жирный курсив***», «**жирный**» и «*курсив*».
// Три звёздочки проверяются раньше двух и одной, иначе
// «***жирный+курсив***» разобрался бы как «**» и «*».
private val INLINE =
    Regex(
        "\\[([^\\[\\]\\n]+)\\]\\((https?://[^\\s()]+)\\)" +
            "|\\*\\*\\*(?=$NOT_SPACE)([^*\\n]*?[^\\s\u00A0\u1680\u2000-\u200A\u2028\u2029\u202F\u205F\u3000\uFEFF])\\*\\*\\*" +
            "|\\*\\*(?=[^\\s\u00A0\u1680\u2000-\u200A\u2028\u2029\u202F\u205F\u3000\uFEFF])(" +
            "[^\\n]*?[^\\s\u00A0\u1680\u2000-\u200A\u2028\u2029\u202F\u205F\u3000\uFEFF])\\*\\*" +
            "|\\*(?=[^\\s\u00A0\u1680\u2000-\u200A\u2028\u2029\u202F\u205F\u3000\uFEFF])([^*\\n]*?" +
            "[^\\s\u00A0\u1680\u2000-\u200A\u2028\u2029\u202F\u205F\u3000\uFEFF])\\*",
    )

/**
 * Order in which AddBlockDialog lists the block types; each entry is also a key into BLOCK_TITLES
 * and BLOCK_HINTS.
 */
val BLOCK_TYPES = listOf("h2", "h3", "p", "list", "quote", "image")

/**
 * Built-in titles per block type. BlogArticlesPart merges in the titles delivered with the article
 * list, and a delivered entry wins for the same key because the right-hand map of `+` overrides.
 */
val BLOCK_TITLES =
    mapOf(
        "h2" to "Заголовок",
        "h3" to "Подзаголовок",
        "p" to "Текст",
        "list" to "Список",
        "quote" to "Выделенный текст",
        "image" to "Картинка",
    )

/**
 * Hint line per type in AddBlockDialog; a type missing here gets an empty hint through orEmpty().
 */
val BLOCK_HINTS =
    mapOf(
        "h2" to "Крупно — начало новой части статьи",
        "h3" to "Помельче — внутри части",
        "p" to "Абзацы; жирный, курсив и ссылки",
        "list" to "Пункты с новой строки — с маркерами или номерами",
        "quote" to "Главное, что стоит запомнить, — в рамке",
        "image" to "Фото JPEG или PNG с подписью",
    )

// Статья без рубрики: рубрика не задана или задана, но выключена.
private fun PoolArticleRow.withoutRubric(): Boolean =
    rubricId == null || rubric?.active == false

/**
 * Entry composable of the section. Three saved values pick the screen: the rubrics page first,
 * then the editor while `editing` is set, otherwise the list. `header` is drawn only by the list
 * and by its loading and error states.
 */
@Composable
fun BlogArticlesPart(
    state: PoolSettingsState,
    vm: PoolSettingsViewModel,
    header: @Composable () -> Unit,
) {
    // Keyed on Unit, so the list is requested once when the section enters composition, not on
    // every recomposition; after a failure, the ErrorState button below asks again.
    LaunchedEffect(Unit) { vm.loadArticles() }
    // `rememberSaveable`, не `remember`: открытая статья и фильтр переживают
    // смену конфигурации.
    var editing by rememberSaveable { mutableStateOf<String?>(null) } // uuid, «new», null — список
    // Saved like `editing`, so a configuration change keeps the rubrics page open.
    var openRubrics by rememberSaveable { mutableStateOf(false) }
    // Фильтр списка: uuid рубрики, «none» — без рубрики, «all» — все. По умолчанию — все.
    var filter by rememberSaveable { mutableStateOf("all") }
    // Plain remember: the filter survives a configuration change, but an open filter dialog
    // closes.
    var choosingFilter by remember { mutableStateOf(false) }

    // Titles delivered with the list override the built-in ones key by key; types known only
    // locally keep their BLOCK_TITLES title.
    val titles = BLOCK_TITLES + (state.articles?.blockTypes ?: emptyMap())
    // Empty until the list has loaded; until then shownFilter treats every specific rubric as
    // unknown and falls back to all articles.
    val options = state.articles?.rubrics.orEmpty()
    // Фильтр мог указывать на удалённую рубрику — тогда смотреть некуда. Откатываем к «все».
    val shownFilter = when (filter) {
        "all", "none" -> filter
        else -> if (options.any { it.id == filter }) filter else "all"
    }

    // Свежий черновик уехал как новый: запоминаем под его uuid.
    LaunchedEffect(state.articleDone) {
        // Handles one save result each time state.articleDone changes; a null result does nothing.
        val done = state.articleDone ?: return@LaunchedEffect
        // A null `from` stands for a newly created article. For example, the editor is open as
        // "new" and the result carries from = null and to = the created uuid, so `editing`
        // switches to that uuid and key(uuid) below rebuilds the editor for the stored article. A
        // result for another article leaves `editing` alone, and articleDoneTaken is called either
        // way.
        if (editing == (done.from ?: "new")) editing = done.to
        vm.articleDoneTaken(done)
    }

    // The rubrics page takes precedence over both the editor and the list; closing it clears the
    // view model error before returning to the list.
    if (openRubrics) {
        BlogRubricsPage(state, vm) { vm.clearError(); openRubrics = false }
        return
    }

    editing?.let { uuid ->
        // Рубрику фильтра передаём в редактор, кроме «все» и «без рубрики».
        key(uuid) {
            // key(uuid) drops all remembered editor state when the open article changes, for
            // example from "new" to the uuid it was saved under. A specific rubric filter becomes
            // the rubric of a new article; "all" and "none" pass null.
            ArticleEditorPage(uuid, titles, state, vm, shownFilter.takeIf { it != "all" && it != "none" }) {
                vm.clearError()
                editing = null
            }
        }
        return
    }

    val articles = state.articles
    // state.articles is null both while loading and after a failed load; articlesFailed decides
    // which of the two is shown.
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

    // "none" uses the same test as withoutRubric, so articles whose rubric is inactive count as
    // having no rubric there; a rubric id keeps only articles with exactly that id.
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

    // The header, note, buttons and filter row get the screen padding in the inner column; the
    // empty states and article rows below are placed without it.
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
                // Disabled while state.saving is true. clearError runs before `editing` changes,
                // so an old error is not carried into the fresh editor.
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
            // Falls back to the all-articles label for an id missing from options, matching
            // shownFilter's own fallback.
            val label = rubricFilterLabel(shownFilter, options)
            // The count is that of the filtered list. onReset is null for the "all" filter, which
            // hides the reset button in RubricFilterRow.
            RubricFilterRow(
                label = label,
                count = shown.size,
                onChoose = { choosingFilter = true },
                onReset = if (shownFilter != "all") ({ filter = "all" }) else null,
            )

            Spacer(Modifier.height(6.dp))
        }
        when {
            // Checked in order: no articles at all, then an empty "none" filter, then an empty
            // rubric filter. When `shown` has rows, no branch matches and nothing extra is drawn.
            articles.items.isEmpty() ->
                EmptyState("Статей пока нет", "Напишите первую — например, чем плавание полезно для осанки и сна.")
            shown.isEmpty() && shownFilter == "none" ->
                EmptyState("Все статьи в рубриках", "Статей без рубрики нет.")
            shown.isEmpty() ->
                EmptyState("В этой рубрике статей нет", "Новая статья, начатая отсюда, сразу встанет в эту рубрику.")
        }
        // first and last refer to the filtered list, so the up arrow is disabled for the top
        // visible row even when filtered-out articles come before it.
        shown.forEachIndexed { index, item ->
            ArticleRow(
                item = item,
                state = state,
                first = index == 0,
                last = index == shown.lastIndex,
                onMove = { delta -> moveArticleAt(vm, item, shownIds, delta) },
                onEdit = {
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
            // Dialog counts: the total, each rubric's articles matched by rubricId alone, and for
            // "none" the articles that withoutRubric accepts; plural picks the word form for each
            // number.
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
            onPick = {
                filter = it
                choosingFilter = false
            },
            onDismiss = { choosingFilter = false },
        )
    }
}

/**
 * Passes the ids of the rows as currently shown, so the view model gets the filtered order the
 * arrow was pressed in; d is -1 for up and +1 for down, as ArticleRow sends it.
 */
private fun moveArticleAt(vm: PoolSettingsViewModel, item: PoolArticleRow, shownIds: List<String>, d: Int) {
    vm.moveArticle(item.id, d, shownIds)
}


// An unknown rubric id falls back to the "all articles" label.
private fun rubricFilterLabel(filter: String, options: List<BlogRubricOption>): String = when(filter) {
    "all" -> "Все статьи"
    "none" -> "Без рубрики"
    else -> options.firstOrNull { it.id == filter }?.title ?: "Все статьи"
}


/**
 * Both the label column and the choose button open the chooser. The label line may wrap to two
 * lines and is cut with an ellipsis beyond that.
 */
@Composable
private fun RubricFilterRow(label: String, count: Int, onChoose: () -> Unit, onReset: (() -> Unit)?) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f).clickable(onClick = onChoose)) {
            Text(text = "РУБРИКА", color = cyan700, style = MaterialTheme.typography.labelSmall)
            Text(text = "${label} · ${plural(count, "статья", "статьи", "статей")}", color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        if ((onReset != null)) {
            PoolButton(text = "Все", onClick = onReset, variant = PoolButtonVariant.Ghost, compact = true)
        }
        PoolButton(text = "Выбрать", onClick = onChoose, variant = PoolButtonVariant.Secondary, compact = true)
    }
}

// Rubric choice dialog: a scrollable list of selectable rows, each with a title,
// an optional note and a "selected" tag.
@Composable
fun RubricChoiceDialog(
    title: String,
    choices: List<RubricChoice>,
    selected: String?,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Only a cancel action is offered. Tapping a row calls onPick with its key and leaves closing
    // the dialog to the caller, which both callers in this file do.
    PoolDialog(title = title, onDismiss = onDismiss, actions = {
        PoolButton("Отмена", onDismiss, PoolButtonVariant.Secondary)
    }) {
        // Caps the list at 420 dp and scrolls beyond that, so a long rubric list does not stretch
        // the dialog.
        Column(modifier = Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
            choices.forEach { c ->
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(poolCornerSmall))
                        .clickable { onPick(c.key) }.padding(vertical = 9.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            c.title, color = if (c.key == selected) cyan700 else ink,
                            fontSize = 16.sp, fontWeight = if (c.key == selected) FontWeight.SemiBold else FontWeight.Normal,
                            lineHeight = 21.sp,
                        )
                        c.note?.let {
                            Text(it, color = neutral700, fontSize = 13.sp, lineHeight = 17.sp)
                        }
                    }
                    // The selected row is marked by colour, weight and the tag; when `selected`
                    // matches no key, no row is marked.
                    if (c.key == selected) {
                        Spacer(Modifier.width(8.dp))
                        Tag("выбрано", RowStatus.Wait)
                    }
                }
            }
        }
    }
}

/**
 * One list card. Tapping the card or the edit button runs onEdit; the arrow buttons call onMove
 * with -1 or +1 and are disabled at the ends of the shown list.
 */
@Composable
private fun ArticleRow(
    item: PoolArticleRow,
    state: PoolSettingsState,
    first: Boolean,
    last: Boolean,
    onMove: (Int) -> Unit,
    onEdit: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().poolBlock()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onEdit),
            verticalAlignment = Alignment.Top,
        ) {
            // The cover thumbnail is looked up in state.thumbs by cover id, with the failed look
            // when the id is in thumbsFailed; without a cover the text column starts at the card's
            // edge.
            item.cover?.let { cov ->
                MediaPreview(
                    mime = cov.mime,
                    thumb = state.thumbs[cov.id],
                    failed = state.thumbsFailed.contains(cov.id),
                    side = 56.dp,
                )
                Spacer(Modifier.width(12.dp))
            }
            Column(Modifier.weight(1f)) {
                Text(
                    item.title,
                    color = ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 21.sp,
                )
                // A blank lead is skipped rather than drawn as an empty line.
                item.lead?.takeIf { it.isNotBlank() }?.let { lead ->
                    Text(
                        lead,
                        color = neutral700,
                        fontSize = 13.5.sp,
                        lineHeight = 18.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                val rub = item.rubric
                // Three cases: no rubric, an inactive rubric named with a note that the site shows
                // the article without it, and an active rubric drawn in the accent colour.
                val rubricText = when {
                    rub == null -> "без рубрики"
                    !rub.active -> "рубрику «${rub.title}» убрали — на сайте без рубрики"
                    else -> rub.title
                }
                Text(
                    rubricText,
                    color = if (rub != null && rub.active) cyan700 else neutral700,
                    fontSize = 12.5.sp,
                    lineHeight = 16.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 2.dp),
                )
                // Status tag and the last-update stamp side by side; the stamp is cut
                // with an ellipsis when it does not fit.
                Row(
                    modifier = Modifier.padding(top = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Tag(
                        label = if (item.published) "на сайте" else "черновик",
                        status = if (item.published) RowStatus.Ok else RowStatus.Info,
                    )
                    // Shown only when there is a timestamp; the editor's name is appended after "
                    // · " only when it is not blank.
                    item.updatedAt?.let { at ->
                        val who = item.updatedBy?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""
                        Text(
                            "обновлено ${formatDate(at)}$who",
                            color = neutral700,
                            fontSize = 12.5.sp,
                            lineHeight = 16.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.padding(start = 8.dp),
                        )
                    }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            PoolButton(
                label = "↑ Выше",
                onClick = { onMove(-1) },
                variant = PoolButtonVariant.Ghost,
                enabled = !first,
                compact = true,
            )
            PoolButton(
                label = "↓ Ниже",
                onClick = { onMove(1) },
                variant = PoolButtonVariant.Ghost,
                enabled = !last,
                compact = true,
            )
            Spacer(Modifier.weight(1f))
            PoolButton(
                label = "Изменить",
                onClick = onEdit,
                variant = PoolButtonVariant.Secondary,
                compact = true,
            )
        }
    }
}

// Helpers that convert between the article form state and the remote article models, and that edit the form's blocks and images.

// Leading bullet or number marker of a list line, e.g. "- ", "• ", "1. " or "2) ".

private fun articleForm(a: PoolArticle?, newRubric: String? = null): ArticleForm =
    if (a == null) ArticleForm(blocks = listOf(BlockForm(0, "p")), next = 1, rubricId = newRubric)
    else {
        // Block keys are the positions 0..n-1. A list block's items become one text with one item
        // per line. `ordered` is true only when the server sent true, and only image blocks keep
        // their id as imageId.
        val blocks = a.blocks.mapIndexed { i, b ->
            BlockForm(i, b.type, if (b.type == "list") b.items.orEmpty().joinToString("\n") else b.text.orEmpty(), b.ordered == true, if (b.type == "image") b.id else null, b.caption.orEmpty())
        }
        // next starts at the block count, so keys handed out by withBlock never repeat one already
        // in the form; a missing lead becomes an empty string.
        ArticleForm(a.title, a.lead.orEmpty(), a.cover?.id, blocks, a.published, blocks.size, a.rubricId)
    }

/**
 * Form with all keys and the key counter zeroed, used for the dirty check. Adding a block and
 * removing it again changes `next` but not the content, so plain() of that form still equals the
 * baseline's.
 */
private fun ArticleForm.plain(): ArticleForm =
    copy(blocks = blocks.map { it.copy(key = 0) }, next = 0)

/**
 * Distinct image ids in use, cover included: an id used twice counts once toward
 * MAX_ARTICLE_IMAGES, and image blocks without a picture count nothing.
 */
private fun ArticleForm.images(): Set<String> =
    setOfNotNull(coverId) + blocks.mapNotNull { if (it.type == "image") it.imageId else null }

// Splits the text into non-empty list items, stripping each line's bullet or number marker.
private fun listItems(text: String): List<String> =
    text.lines().map { it.trim().replace(ITEM_MARKER, "").trim() }.filter { it.isNotEmpty() }

/**
 * A list needs at least one item after markers are stripped. A line of just "-" still counts as an
 * item, because ITEM_MARKER requires whitespace after the marker, and "100. x" keeps its number
 * because only one or two digits are stripped.
 */
private fun BlockForm.hasContent(): Boolean = when (type) {
    "list" -> listItems(text).isNotEmpty()
    "image" -> imageId != null
    else -> text.isNotBlank()
}

/**
 * Title, lead and image captions are trimmed, but heading, paragraph and quote text is sent
 * exactly as typed. Lists are sent as parsed items with the ordered flag, and an image block
 * without a picture is left out of the request.
 */
private fun ArticleForm.toRequest(): PoolArticleRequest = PoolArticleRequest(
    title = title.trim(),
    lead = lead.trim(),
    coverId = coverId,
    blocks = blocks.mapNotNull { b ->
        when (b.type) {
            "list" -> PoolArticleBlock(type = "list", items = listItems(b.text), ordered = b.ordered)
            "image" -> b.imageId?.let { PoolArticleBlock(type = "image", id = it, caption = b.caption.trim()) }
            else -> PoolArticleBlock(type = b.type, text = b.text)
        }
    },
    published = published,
    rubricId = rubricIdJson(rubricId),
)

/**
 * Places an uploaded image. "cover" sets coverId; otherwise the image block whose place matches
 * gets the id, for example "block/3" for key 3. If that block was removed or is no longer an image
 * block, the form comes back unchanged.
 */
private fun ArticleForm.withImage(place: String, id: String): ArticleForm =
    if (place == "cover") copy(coverId = id)
    else copy(
        blocks = blocks.map { if (blockPlace(it.key) == place && it.type == "image") it.copy(imageId = id) else it },
    )

private fun ArticleForm.withBlock(at: Int, type: String): ArticleForm = copy(
    blocks = blocks.toMutableList().apply {
        // Inserts an empty block of `type` under the next unused key and clamps `at`, so a
        // position past the end appends; for example, at = 10 with 3 blocks inserts at index 3.
        add(at.coerceIn(0, size), BlockForm(next, type))
    },
    next = next + 1,
)

// Opens the editor for a new or existing article, and shows a header with loading
// or error state while the article is not yet available.
@Composable
private fun ArticleEditorPage(
    editing: String, titles: Map<String, String>, state: PoolSettingsState,
    vm: PoolSettingsViewModel, newRubric: String?, onClose: () -> Unit,
) {
    // A new article needs nothing loaded and opens at once, carrying the rubric taken from the
    // list filter.
    if (editing == "new") {
        ArticleEditor(null, titles, state, vm, onClose, newRubric)
        return
    }
    // Requests the article each time the opened id changes.
    LaunchedEffect(editing) { vm.ensureArticle(editing) }
    // state.article holds a single loaded article; one with a different id is ignored, so loading
    // is shown until the requested article arrives.
    val article = state.article?.takeIf { it.id == editing }
    if (article == null) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            ScreenHeader("Полезная информация", onBack = onClose)
            state.articleFailed?.let { err ->
                ErrorState("Статья не открылась", err, { vm.openArticle(editing) })
            } ?: Loading()
        }
        return
    }
    ArticleEditor(article, titles, state, vm, onClose)
}

/**
 * Image limit per article, cover included, counted with ArticleForm.images(); reaching it replaces
 * empty pickers with a note and disables the image block type.
 */
private const val MAX_ARTICLE_IMAGES = 30

/** Обложка статьи — отдельный слот загрузки. */

/** Редактор статьи блога: новой, если [article] нет. */
@Composable
private fun ArticleEditor(
    article: PoolArticle?,
    titles: Map<String, String>,
    state: PoolSettingsState,
    vm: PoolSettingsViewModel,
    onClose: () -> Unit,
    newRubric: String? = null,
) {
    // Rebuilt only when the article object changes; it is both the reference for `dirty` and the
    // starting value of the draft.
    val baseline = remember(article) { articleForm(article, newRubric) }
    // Буфер статьи хранится как черновик и переживает пересоздание экрана.
    val formState = rememberDraft(ArticleForm.serializer(), article) { baseline }
    var form by formState
    // Preview, delete confirmation, rubric chooser and pending insert position are saved across
    // configuration changes. `adding` holds the index where the chosen block type will go, or null
    // while no type dialog is open.
    val previewingState = rememberSaveable { mutableStateOf(false) }
    var previewing by previewingState
    val deletingState = rememberSaveable { mutableStateOf(false) }
    var deleting by deletingState
    val choosingRubricState = rememberSaveable { mutableStateOf(false) }
    var choosingRubric by choosingRubricState
    val addingState = rememberSaveable { mutableStateOf<Int?>(null) }
    var adding by addingState
    // Загрузки этого редактора помечаются своим префиксом слота.
    val uploadForm = rememberUploadForm()
    // Builds upload slot names "<form>/<place>", such as "<form>/cover" or "<form>/block/2", so
    // uploads started by another form carry another prefix and do not match here.
    val slotOf = remember(uploadForm) { { place: String -> "$uploadForm/$place" } }

    // Compares content only, through plain(), so changes to keys or the key counter alone never
    // count as unsaved changes.
    val dirty = form.plain() != baseline.plain()
    // Busy while a save or any upload is running.
    val busy = state.saving || state.uploading
    val images = form.images()
    // At 30 distinct images, the cover picker and empty image blocks show a note instead, and the
    // image block type is disabled in AddBlockDialog.
    val imagesFull = images.size >= MAX_ARTICLE_IMAGES
    // Ошибка загрузки относится к этой форме, только если её слот — обложка
    // или один из блоков статьи.
    val uploadErrorPlace = state.uploadSlot?.takeIf { it.startsWith("$uploadForm/") }
        ?.removePrefix("$uploadForm/")?.takeIf {
            // Keeps an upload error only for a place that still exists in this form. For example,
            // slot "<form>/block/4" is kept while a block with key 4 is present and dropped once
            // that block is removed.
            it == COVER_PLACE || form.blocks.any { block -> blockPlace(block.key) == it }
        }
    // Full slot name of the running upload, compared below with slotOf(place) for each place.
    val uploadingPlace = if (state.uploading) state.uploadSlot else null
    val spot = rememberSaveSpot()
    // A new article can be saved without changes as long as it has a title; a stored article also
    // needs a change.
    val canSave = form.title.isNotBlank() && !busy && (dirty || article == null)
    val saveLabel = if (article == null) "Добавить статью" else "Сохранить"

    // Reads the form state when clicked, not the value at the time this lambda was built.
    val save: () -> Unit = { saveArticleClick(vm, article, formState) }

    // Подгружаем миниатюры всех картинок статьи.
    LaunchedEffect(images) { images.forEach(vm::loadThumb) }

    // Uploads that finish for this form's slots are written into the form by their place.
    TakeUploads(state, vm, uploadForm) { place, id -> form = form.withImage(place, id) }

    val rubrics = state.articles?.rubrics.orEmpty()
    // Takes the title from the current rubric list first, then from the article's own rubric while
    // its id still matches, so a rubric removed from the list still shows its name; null for no
    // rubric or an unknown one.
    val rubricTitle = form.rubricId?.let { id ->
        rubrics.find { it.id == id }?.title
            ?: article?.rubric?.takeIf { it.id == id }?.title
    }

    // Preview replaces the editor and its dialogs while open, and renders the current draft
    // whether saved or not.
    if (previewing) {
        ArticlePreview(form, state, rubricTitle) { previewing = false }
        return
    }

    val pickCover: (PickedFile) -> Unit = { file -> uploadCover(vm, slotOf, file) }

    // The third argument is dirty || state.uploading, passed with onClose as the page's back
    // action.
    SettingsPageColumn(
        article?.title ?: "Новая статья",
        "Полезная информация",
        dirty || state.uploading,
        onClose,
    ) {
        ArticleEditorContent(
            state, previewingState, formState, rubrics, imagesFull, uploadingPlace, slotOf, pickCover, uploadErrorPlace,
            spot, canSave, save, saveLabel, dirty, article, addingState, busy, deletingState, rubricTitle, choosingRubricState,
            titles, vm,
        )
    }

    if (choosingRubric) {
        val chosen = form.rubricId
        val choices = buildList {
            // Рубрику, убранную из списка, можно оставить, пока статья на неё ссылается.
            if (chosen != null &&
                state.articles != null &&
                rubricRemoved(chosen, rubrics)
            ) {
                // Offers the article's current rubric first when it is missing from the loaded
                // list, so the author can keep it; the check waits for the list, because before
                // loading every rubric would look removed.
                add(
                    RubricChoice(
                        chosen,
                        rubricTitle ?: "Убранная рубрика",
                        "убрана из списка — оставить как есть",
                    ),
                )
            }
            rubrics.forEach { add(RubricChoice(it.id, it.title)) }
            add(RubricChoice("none", "Без рубрики"))
        }
        // The form stores "no rubric" as null, which is shown and picked under the "none" key;
        // picking "none" stores null again.
        RubricChoiceDialog(
            "Рубрика статьи",
            choices,
            form.rubricId ?: "none",
            { picked ->
                form = form.copy(rubricId = picked.takeIf { it != "none" })
                choosingRubric = false
            },
            { choosingRubric = false },
        )
    }
    // The insert position is fixed when the dialog opens; onBlockTypeChosen inserts there and
    // closes the dialog.
    adding?.let { position ->
        AddBlockDialog(
            titles,
            imagesFull,
            { type ->
                onBlockTypeChosen(position, formState, addingState, type)
            },
            { adding = null },
        )
    }
    // Only a stored article can be deleted; the dialog closes before the deletion is started
    // through spot.run.
    if (deleting && article != null) {
        PoolDialog("Удалить статью?", { deleting = false }, {
            PoolButton("Отмена", { deleting = false }, PoolButtonVariant.Secondary)
            PoolButton("Удалить", {
                deleting = false
                spot.run { vm.deleteArticle(article.id) }
            }, danger = true)
        }) {
            Text(
                "«${article.title}» удалится насовсем вместе с текстом и картинками" +
                    (if (article.published) " и пропадёт с сайта" else "") +
                    ". Убрать на время — «Черновик»: статья останется здесь, но на сайте её не будет.",
                color = Ink,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
        }
    }
}

// State readers and writers used by the article editor.
private fun readForm(formState: MutableState<ArticleForm>): ArticleForm = formState.value

/**
 * readForm and writeForm take the MutableState itself, so lambdas built during composition read
 * the form when they run; two quick edits each build on the previous result instead of on a stale
 * copy.
 */
private fun writeForm(formState: MutableState<ArticleForm>, form: ArticleForm) {
    formState.value = form
}

private fun readPreviewing(previewingState: MutableState<Boolean>): Boolean = previewingState.value

private fun writePreviewing(previewingState: MutableState<Boolean>, previewing: Boolean) {
    previewingState.value = previewing
}

private fun readDeleting(deletingState: MutableState<Boolean>): Boolean = deletingState.value

private fun writeDeleting(deletingState: MutableState<Boolean>, deleting: Boolean) {
    deletingState.value = deleting
}

private fun readChoosingRubric(choosingRubricState: MutableState<Boolean>): Boolean = choosingRubricState.value

private fun writeChoosingRubric(choosingRubricState: MutableState<Boolean>, choosingRubric: Boolean) {
    choosingRubricState.value = choosingRubric
}

private fun readAdding(addingState: MutableState<Int?>): Int? = addingState.value

private fun writeAdding(addingState: MutableState<Int?>, adding: Int?) {
    addingState.value = adding
}

// Saves the current form; a null article means a new one is created.
private fun saveArticleClick(vm: PoolSettingsViewModel, article: PoolArticle?, formState: MutableState<ArticleForm>) {
    // A null id asks the view model to create an article; otherwise the stored one is saved with
    // the form's request.
    vm.saveArticle(article?.id, readForm(formState).toRequest())
}

// Uploads the picked file into the article's cover slot.
private fun uploadCover(vm: PoolSettingsViewModel, slotOf: (String) -> String, picked: PickedFile) {
    // Cover uploads go to the "cover" place under this editor's slot prefix.
    vm.uploadPhoto(picked, slotOf("cover"))
}

// Content column of the article editor: title, lead, rubric, cover, block list, publishing and save controls.
@Composable
internal fun ColumnScope.ArticleEditorContent(
    state: PoolSettingsState,
    previewing: MutableState<Boolean>,
    form: MutableState<ArticleForm>,
    options: List<BlogRubricOption>,
    imagesFull: Boolean,
    uploadingAt: String?,
    slotOf: (String) -> String,
    pickCover: (PickedFile) -> Unit,
    uploadErrorAt: String?,
    spot: SaveSpot,
    canSave: Boolean,
    save: () -> Unit,
    saveLabel: String,
    dirty: Boolean,
    article: PoolArticle?,
    adding: MutableState<Int?>,
    busy: Boolean,
    deleting: MutableState<Boolean>,
    rubricTitle: String?,
    choosingRubric: MutableState<Boolean>,
    titles: Map<String, String>,
    vm: PoolSettingsViewModel,
) {
    // Preview stays available with unsaved changes but not while a save runs.
    PoolButton(
        "Предпросмотр",
        onClick = { writePreviewing(previewing, true) },
        variant = PoolButtonVariant.Secondary,
        enabled = !state.saving,
        compact = true,
    )

    Spacer(Modifier.height(14.dp))
    // The title stays on one line: newlines, for example from a paste, become spaces before the
    // 200-character cut.
    PoolField(
        value = readForm(form).title,
        onChange = { writeForm(form, readForm(form).copy(title = it.replace('\n', ' ').take(TITLE_MAX))) },
        label = "Заголовок",
        placeholder = "Зачем ребёнку плавание",
    )

    Spacer(Modifier.height(14.dp))
    // The lead may span lines; only its length is capped.
    PoolField(
        value = readForm(form).lead,
        onChange = { writeForm(form, readForm(form).copy(lead = it.take(LEAD_MAX))) },
        label = "Коротко о статье",
        placeholder = "Осанка, иммунитет и крепкий сон — что даёт вода.",
        singleLine = false,
        maxLines = 2,
        helper = "Две-три строки под заголовком в списке статей",
    )

    SectionKicker("Рубрика")
    // Checked only once the list is loaded; before that, options is empty and any rubric id would
    // count as removed.
    val removed = state.articles != null && rubricRemoved(readForm(form).rubricId, options)
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Shows "not found" when the form has a rubric id but no title could be resolved for it.
        Text(
            text = rubricTitle ?: if (readForm(form).rubricId == null) "Без рубрики" else "Рубрика не найдена",
            modifier = Modifier.weight(1f),
            color = if (readForm(form).rubricId == null) neutral700 else ink,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 21.sp,
        )
        // Disabled while saving; the chooser it opens is composed at the end of ArticleEditor.
        PoolButton(
            title = if (readForm(form).rubricId == null) "Выбрать" else "Сменить",
            onClick = { writeChoosingRubric(choosingRubric, true) },
            variant = PoolButtonVariant.Secondary,
            enabled = !state.saving,
            compact = true,
        )
    }
    // Three cases: a rubric removed from the list, no rubric, and an active rubric.
    SettingsNote(
        when {
            removed -> "Эту рубрику убрали из списка: статья в ней останется, но на сайте пойдёт без рубрики. Выберите действующую — или верните рубрику в «Рубриках»."
            readForm(form).rubricId == null -> "На сайте статьи разложены по рубрикам; без рубрики статью найдут только во «Всех»."
            else -> "На сайте статья встанет в эту рубрику."
        },
        modifier = Modifier.padding(top = 4.dp),
    )

    SectionKicker("Обложка")
    // With no cover at the image limit, the picker is replaced by a note unless the cover is
    // uploading right now; an existing cover is always shown, so it can still be removed.
    if (readForm(form).coverId == null && imagesFull && uploadingAt != slotOf("cover")) {
        SettingsNote(imagesFullNote())
    } else {
        SettingsPhotoBlock(
            photoId = readForm(form).coverId,
            state = state,
            enabled = !state.saving,
            note = "Обложка — над статьёй и в списке статей",
            onPick = pickCover,
            onRemove = { writeForm(form, readForm(form).copy(coverId = null)) },
            uploading = uploadingAt == slotOf("cover"),
        )
    }
    // A cover upload error appears under the cover only after the upload has ended.
    if (uploadErrorAt == "cover" && !state.uploading) {
        UploadError(state.error)
    }
    // Save button under the header fields, tracked under the spot name "head". Its hint appears
    // when the title is blank on a form that is new or changed.
    BlockSaveButton(
        spot = spot,
        block = "head",
        state = state,
        enabled = canSave,
        onSave = save,
        modifier = Modifier.padding(top = 12.dp),
        label = saveLabel,
        pendingLabel = "Ждём загрузку картинки…",
        hint = if (readForm(form).title.isBlank() && (dirty || article == null)) {
            "Не сохранить: напишите заголовок статьи"
        } else {
            null
        },
    )

    SectionKicker("Текст статьи · блоков: ${readForm(form).blocks.size}")
    SettingsNote(
        "Статья — блоки по порядку: заголовки, текст, списки, выделенный текст и картинки. Жирный, курсив и ссылку ставят кнопки «Ж», «К» и «Ссылка» над полем: выделите слова и нажмите.",
    )
    // POOL_ARTICLE_BLOCKS_MAX caps the block count; at the cap, both the per-block add button and
    // the bottom add button are disabled.
    val canAddBlock = readForm(form).blocks.size < POOL_ARTICLE_BLOCKS_MAX
    // Each block editor is keyed by its block key, so moving or removing blocks keeps each text
    // field's local selection state with its own block.
    readForm(form).blocks.forEachIndexed { index, block ->
        key(block.key) {
            // The callbacks find the block by key in the current form when they run, not by
            // `index`, which can be out of date after a move or removal.
            BlockEditor(
                index = index,
                count = readForm(form).blocks.size,
                block = block,
                title = titles[block.type] ?: block.type,
                state = state,
                enabled = !state.saving,
                uploadingHere = uploadingAt == slotOf(blockPlace(block.key)),
                canAddImage = !imagesFull,
                canAddBlock = canAddBlock,
                uploadError = if (uploadErrorAt == blockPlace(block.key) && !state.uploading) state.error else null,
                onEdit = { change ->
                    val current = readForm(form)
                    writeForm(
                        form,
                        current.copy(blocks = current.blocks.map { if (it.key == block.key) change(it) else it }),
                    )
                },
                onMove = { to ->
                    val blocks = readForm(form).blocks
                    val from = blocks.indexOfFirst { it.key == block.key }
                    writeForm(form, readForm(form).copy(blocks = moved(blocks, from, to)))
                },
                onRemove = {
                    val current = readForm(form)
                    writeForm(form, current.copy(blocks = current.blocks.filterNot { it.key == block.key }))
                },
                onAddBelow = {
                    val position = readForm(form).blocks.indexOfFirst { it.key == block.key }
                    writeAdding(adding, position + 1)
                },
                onPicked = { picked -> onBlockPhotoPicked(vm, slotOf, block, picked) },
                saveButton = {
                    blockSaveButtonSlot(
                        dirty,
                        article,
                        spot,
                        block,
                        state,
                        canSave,
                        save,
                        saveLabel,
                    )
                },
                saveError = {
                    blockSaveErrorSlot(spot, block, state)
                },
            )
        }
    }
    Spacer(Modifier.height(14.dp))
    // Opens the type dialog with the insert position at the end of the list.
    PoolButton(
        title = "Добавить блок",
        onClick = { writeAdding(adding, readForm(form).blocks.size) },
        variant = PoolButtonVariant.Secondary,
        iconRes = Res.drawable.ic_plus,
        enabled = !state.saving && canAddBlock,
    )
    if (!canAddBlock) {
        SettingsNote("В статье 200 блоков — больше не поместится.", modifier = Modifier.padding(top = 6.dp))
    }

    SectionKicker("Показ")
    val visible = listOf("Черновик", "Показывать на сайте")
    // Segment 0 is draft and 1 is published. The flag is part of the saved request, so the site
    // changes only after the next save.
    PoolSegment(
        options = visible,
        selected = if (readForm(form).published) 1 else 0,
        onSelect = { writeForm(form, readForm(form).copy(published = it == 1)) },
    )
    SettingsNote(
        if (readForm(form).published) "После сохранения статья сразу видна на сайте — в «Блоге», в «Полезной информации»."
        else "Черновик на сайте не виден — его видят только те, кто ведёт блог.",
        modifier = Modifier.padding(top = 6.dp),
    )

    Spacer(Modifier.height(20.dp))
    // The general error is shown here only when no cover or block of this form claims it, so the
    // same message does not appear twice.
    if (uploadErrorAt == null) {
        SettingsError(state.error)
    }
    // The bottom button records a null spot before saving. Its label shows the saving text only
    // while spot.at(null) holds, and the waiting text during any upload.
    PoolButton(
        title = if (state.saving && spot.at(null)) "Сохраняем…"
        else if (state.uploading) "Ждём загрузку картинки…"
        else saveLabel,
        onClick = {
            spot.press(null)
            save()
        },
        enabled = canSave,
        fillWidth = true,
    )
    if (readForm(form).title.isBlank()) {
        SettingsNote("Без заголовка статью не сохранить.", modifier = Modifier.padding(top = 6.dp))
    }
    Spacer(Modifier.height(10.dp))
    PoolButton(
        "Предпросмотр",
        onClick = { writePreviewing(previewing, true) },
        variant = PoolButtonVariant.Secondary,
        enabled = !state.saving,
        fillWidth = true,
    )
    // Delete is offered only for stored articles and is disabled while saving or uploading.
    article?.let {
        PoolButton(
            "Удалить статью",
            onClick = { writeDeleting(deleting, true) },
            variant = PoolButtonVariant.Ghost,
            danger = true,
            enabled = !busy,
            compact = true,
            modifier = Modifier.padding(top = 10.dp),
        )
    }
}

/** Загрузка выбранного фото блока в слот, привязанный к месту этого блока. */
private fun onBlockPhotoPicked(
    vm: PoolSettingsViewModel,
    slotOf: (String) -> String,
    block: BlockForm,
    picked: PickedFile,
) {
    // Each image block uploads into its own place, so progress and errors are shown at the block
    // that started the upload.
    vm.uploadPhoto(picked, slotOf(blockPlace(block.key)))
}

/**
 * Кнопка сохранения под блоком. У уже сохранённой статьи без правок
 * не показывается.
 */
@Composable
private fun blockSaveButtonSlot(
    dirty: Boolean,
    article: PoolArticle?,
    spot: SaveSpot,
    block: BlockForm,
    state: PoolSettingsState,
    canSave: Boolean,
    save: () -> Unit,
    saveLabel: String,
) {
    // Hidden for a stored article without changes; for a new article it is always shown, and
    // enabled only when the form can be saved.
    if (!dirty && article != null) return
    BlockSaveButton(
        spot = spot,
        block = blockPlace(block.key),
        state = state,
        enabled = canSave,
        onSave = save,
        // The button stands beside the block's label in its header row: its own width, not the row's.
        modifier = Modifier.width(IntrinsicSize.Max),
        label = saveLabel,
    )
}


/** Ошибка сохранения блока — под самим блоком. */
@Composable
private fun blockSaveErrorSlot(spot: SaveSpot, block: BlockForm, state: PoolSettingsState) {
    BlockSaveError(spot, blockPlace(block.key), state)
}


/** Выбран тип нового блока: вставить его на позицию [at] и закрыть выбор. */
private fun onBlockTypeChosen(
    at: Int,
    formState: MutableState<ArticleForm>,
    addingState: MutableState<Int?>,
    type: String,
) {
    // Inserts first, then clears `adding`, which closes AddBlockDialog.
    writeForm(formState, readForm(formState).withBlock(at, type))
    writeAdding(addingState, null)
}


/** Подтверждено удаление статьи: закрыть диалог и удалить статью. */
private fun onDeleteConfirmed(
    spot: SaveSpot,
    vm: PoolSettingsViewModel,
    article: PoolArticle,
    deletingState: MutableState<Boolean>,
) {
    // Closes the dialog, records a null spot and then starts the deletion, in that order.
    writeDeleting(deletingState, false)
    spot.press(null)
    vm.deleteArticle(article.id)
}


/** Рубрика задана, но среди доступных вариантов её больше нет. */
private fun rubricRemoved(rubricId: String?, options: List<BlogRubricOption>): Boolean =
    rubricId != null && options.none { it.id == rubricId }


/** Подпись под сеткой фото, когда «+» исчез из-за предела. */
private fun imagesFullNote() =
    "В статье 30 картинок с обложкой — больше не поместится. Чтобы добавить " +
        "новую, уберите лишнюю."


/** Ошибка загрузки фото — строкой под полем. */
@Composable
private fun UploadError(error: String?) {
    // Draws nothing when there is no error.
    if (error == null) return
    Text(
        text = error,
        modifier = Modifier.padding(top = 6.dp),
        fontSize = 13.5.sp,
        lineHeight = 18.sp,
        color = magenta700,
    )
}

/// Одна строка-кирпичик редактора. Содержимое — по типу блока; фото — общий
/// SettingsPhotoBlock из настроек.
@Composable
private fun BlockEditor(
    index: Int,
    count: Int,
    block: BlockForm,
    title: String,
    state: PoolSettingsState,
    enabled: Boolean,
    uploadingHere: Boolean,
    canAddImage: Boolean,
    canAddBlock: Boolean,
    uploadError: String?,
    onEdit: ((BlockForm) -> BlockForm) -> Unit,
    onMove: (Int) -> Unit,
    onRemove: () -> Unit,
    onAddBelow: () -> Unit,
    onPicked: (PickedFile) -> Unit,
    saveButton: @Composable () -> Unit,
    saveError: @Composable () -> Unit,
) {
    // Each block starts with a 1 dp divider line, which separates it from the block above.
    Column(Modifier.fillMaxWidth().padding(top = 14.dp)) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(divider))
        // Номер и название типа + точечное сохранение блока.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Numbers are 1-based: the block at index 0 is labelled "1 · …".
            Text(
                "${index + 1} · $title".uppercase(),
                style = MaterialTheme.typography.labelSmall,
                color = cyan700,
                modifier = Modifier.weight(1f).padding(top = 10.dp, bottom = 6.dp),
            )
            // This slot draws nothing for a stored article without changes.
            saveButton()
        }
        saveError()
        // Editor content by block type; a type not handled here gets a note instead but keeps the
        // move and remove buttons below.
        when (block.type) {
            "p" -> ArticleTextField(
                text = block.text,
                onChange = { v -> onEdit { it.copy(text = v) } },
                max = TEXT_MAX,
                placeholder = "Текст абзаца",
                hint = "Новый абзац — с пустой строки",
                minLines = 4,
                enabled = enabled,
            )
            "list" -> {
                // List text is edited raw; items and their markers are parsed only by listItems
                // for the preview and the request.
                ArticleTextField(
                    text = block.text,
                    onChange = { v -> onEdit { it.copy(text = v) } },
                    max = 25050,
                    placeholder = "Каждый пункт — с новой строки",
                    hint = "Пункт — строка, до 50 пунктов",
                    minLines = 3,
                    enabled = enabled,
                )
                Spacer(Modifier.height(8.dp))
                // Taps are ignored while the editor is disabled, through the guard in onSelect.
                PoolSegment(
                    items = listOf("• Маркеры", "1. Нумерованный"),
                    selected = if (block.ordered) 1 else 0,
                    onSelect = { i -> if (enabled) onEdit { it.copy(ordered = (i == 1)) } },
                )
            }
            "image" -> {
                // Same rule as for the cover: an empty image block at the image limit shows the
                // note unless an upload into it is running.
                if (block.imageId == null && !canAddImage && !uploadingHere) {
                    SettingsNote(imagesFullNote())
                } else {
                    SettingsPhotoBlock(
                        photoId = block.imageId,
                        state = state,
                        enabled = enabled,
                        note = "Картинка в тексте статьи",
                        onPick = onPicked,
                        onRemove = { onEdit { it.copy(imageId = null) } },
                        uploading = uploadingHere,
                    )
                }
                UploadError(uploadError)
                Spacer(Modifier.height(10.dp))
                // The caption is one line of at most 300 characters; newlines become spaces.
                PoolField(
                    value = block.caption,
                    onValueChange = { v ->
                        // Подпись — одной короткой строкой.
                        onEdit { it.copy(caption = v.replace("\n", " ").take(CAPTION_MAX)) }
                    },
                    label = "Подпись",
                    placeholder = "Необязательно",
                    enabled = enabled,
                )
            }
            "quote" -> ArticleTextField(
                text = block.text,
                onChange = { v -> onEdit { it.copy(text = v) } },
                max = TEXT_MAX,
                placeholder = "Главное, что стоит запомнить",
                hint = "На сайте — в рамке с заливкой",
                minLines = 2,
                enabled = enabled,
            )
            "h2", "h3" -> PoolField(
                value = block.text,
                onValueChange = { v ->
                    // Заголовок — одной короткой строкой.
                    onEdit { it.copy(text = v.replace("\n", " ").take(HEADING_MAX)) }
                },
                placeholder =
                    if (block.type == "h2") "Плавание и осанка" else "Что делать дома",
                enabled = enabled,
            )
            else -> SettingsNote(
                "Этот блок приложение показать не может — его можно поправить на сайте.",
            )
        }
        // Порядок и поштучное удаление — кнопки, а не перетаскивание.
        Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Up is disabled for the first block and down for the last, using the current block
            // count.
            PoolButton(
                "↑ Выше",
                onClick = { onMove(-1) },
                variant = PoolButtonVariant.Ghost,
                enabled = enabled && index > 0,
                compact = true,
            )
            PoolButton(
                "↓ Ниже",
                onClick = { onMove(1) },
                variant = PoolButtonVariant.Ghost,
                enabled = enabled && index < count - 1,
                compact = true,
            )
            PoolButton(
                "+ Блок ниже",
                onClick = onAddBelow,
                variant = PoolButtonVariant.Ghost,
                enabled = enabled && canAddBlock,
                compact = true,
            )
            Spacer(Modifier.weight(1f))
            PoolButton(
                "Убрать",
                onClick = onRemove,
                variant = PoolButtonVariant.Ghost,
                destructive = true,
                enabled = enabled,
                compact = true,
            )
        }
    }
}


/** Диалог выбора типа блока (PoolDialog). */
@Composable
private fun AddBlockDialog(
    titles: Map<String, String>,
    imagesFull: Boolean,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Lists every type from BLOCK_TYPES in order, using the merged titles when present and the raw
    // type otherwise.
    PoolDialog(
        title = "Добавить блок",
        onDismiss = onDismiss,
        confirm = { PoolButton(text = "Отмена", onClick = onDismiss, variant = PoolButtonVariant.Secondary) },
    ) {
        BLOCK_TYPES.forEach { type ->
            // Image blocks are unavailable once the article has reached its image limit
            val disabled = type == "image" && imagesFull
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(poolCornerSmall))
                    .clickable(enabled = !disabled) { onPick(type) }
                    .alpha(if (disabled) 0.45f else 1f)
                    .padding(vertical = 9.dp),
            ) {
                Text(
                    titles[type] ?: type,
                    color = ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 21.sp,
                )
                // A disabled image row explains why in place of its hint.
                Text(
                    if (disabled) "в статье уже 30 картинок" else BLOCK_HINTS[type].orEmpty(),
                    color = neutral700,
                    fontSize = 13.sp,
                    lineHeight = 17.sp,
                )
            }
        }
    }
}

/**
 * Text field with a formatting bar. The caller owns the text, and the selection lives only here;
 * when a text arrives from outside that differs from the local one, the caret moves to its end.
 */
@Composable
private fun ArticleTextField(
    text: String,
    onChange: (String) -> Unit,
    max: Int,
    placeholder: String,
    hint: String?,
    minLines: Int,
    enabled: Boolean,
) {
    // Держим курсор/выделение локально: так кнопка форматирования «Ж» видит выделенный
    // фрагмент и может обернуть его в тег. Наружу (в редактор) уходит только текст.
    val state = remember { mutableStateOf(TextFieldValue(text, TextRange(text.length))) }
    // The local value is used while its text equals the caller's, which keeps the selection; any
    // other text is shown with the caret at its end.
    val field = if (state.value.text == text) state.value
    else TextFieldValue(text, TextRange(text.length))
    // Pending link request holding the trimmed selection range; null while the link dialog is
    // closed.
    val linking = remember { mutableStateOf<LinkAsk?>(null) }
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // The border takes the accent colour while the field has focus.
    val border = if (focused) Cyan else Divider
    val shape = RoundedCornerShape(PoolCornerSmall)
    // Rebuilt when the shown value, the limit or the callback changes, so capTextChange compares
    // against the text currently on screen.
    val change: (TextFieldValue) -> Unit = remember(field, max, onChange) {
        { next -> capTextChange(max, field, onChange, state, next) }
    }
    // Formatting edits longer than max are dropped whole rather than cut; shorter ones take the
    // normal change path with their new selection.
    val mark: (MarkEdit) -> Unit = remember(change, max) {
        { edit ->
            if (edit.text.length <= max) change(TextFieldValue(edit.text, TextRange(edit.start, edit.end)))
        }
    }
    Column(
        modifier = Modifier.alpha(if (enabled) 1f else 0.45f),
    ) {
        // Панель форматирования: «Ж» — жирный, «К» — курсив, «Ссылка» открывает диалог ссылки.
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.End)) {
            // Bold and italic act on the current selection; with an empty selection they insert or
            // remove an empty marker pair at the caret.
            PoolButton(
                text = "Ж", onClick = { boldMark(mark, field, field.selection) },
                variant = PoolButtonVariant.Secondary, enabled = enabled, compact = true,
            )
            PoolButton(
                text = "К", onClick = { italicMark(mark, field, field.selection) },
                variant = PoolButtonVariant.Secondary, enabled = enabled, compact = true,
            )
            // Stores the trimmed selection range and a label made from it; the link dialog opens
            // with that label filled in.
            PoolButton(
                text = "Ссылка", onClick = {
                    val min = field.selection.min
                    val max = field.selection.max
                    linking.value = linkAsk(field.text, min, max)
                },
                variant = PoolButtonVariant.Secondary, enabled = enabled, compact = true,
            )
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .clip(shape)
                .background(Surface)
                .border(1.dp, border, shape)
                .padding(horizontal = 10.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Every change passes through capTextChange, which stores each value locally but
            // reports only text changes to the caller.
            BasicTextField(
                value = field,
                onValueChange = change,
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                textStyle = MaterialTheme.typography.bodyLarge.copy(
                    color = Ink,
                    fontSize = 16.sp,
                    textAlign = TextAlign.Justify,               // ровный правый край
                    lineHeight = 21.sp,
                    hyphens = Hyphens.Auto,
                ),
                cursorBrush = SolidColor(Cyan),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                minLines = minLines,
                interactionSource = interaction,
            )
            // The placeholder is overlaid only while the text is empty.
            if (field.text.isEmpty()) {
                Text(
                    placeholder,
                    color = Ink.copy(alpha = 0.65f),
                    fontSize = 16.sp,
                    lineHeight = 21.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        if (hint != null) {
            Text(
                hint,
                modifier = Modifier.padding(top = 5.dp),
                color = Neutral700,
                fontSize = 13.sp,
                lineHeight = 17.sp,
            )
        }
    }

    // The dialog stays open while `linking` holds a request; inserting and cancelling both clear
    // it.
    linking.value?.let { asked ->
        LinkDialog(
            initialLabel = asked.label,
            onDismiss = { linking.value = null },
            onInsert = { label, url -> insertLink(field, asked, mark, linking, label, url) },
        )
    }
}

private fun readTextValue(state: androidx.compose.runtime.MutableState<TextFieldValue>) = state.value

private fun writeTextValue(
    state: androidx.compose.runtime.MutableState<TextFieldValue>,
    value: TextFieldValue,
) { state.value = value }

private fun readLink(state: androidx.compose.runtime.MutableState<LinkAsk?>) = state.value

private fun writeLink(state: androidx.compose.runtime.MutableState<LinkAsk?>, ask: LinkAsk?) { state.value = ask }

private fun readFocused(focused: State<Boolean>) = focused.value

// Обрезает текст до max, сдвигая выделение внутрь оставшейся части; наружу отдаёт только
// реально изменившийся текст.
private fun capTextChange(
    max: Int,
    shown: TextFieldValue,
    onChange: (String) -> Unit,
    valueState: androidx.compose.runtime.MutableState<TextFieldValue>,
    next: TextFieldValue,
) {
    // Over-long input is cut and the selection clamped: with max 5, "abcdefg" with the caret at 7
    // becomes "abcde" with the caret at 5.
    val capped = if (next.text.length > max) {
        TextFieldValue(
            text = next.text.take(max),
            selection = TextRange(minOf(next.selection.start, max), minOf(next.selection.end, max)),
        )
    } else next
    // Stored even when only the selection moved, so the formatting buttons see the latest
    // selection.
    writeTextValue(valueState, capped)
    // The caller hears only of real text changes.
    if (capped.text != shown.text) onChange(capped.text)
}

/**
 * boldMark and italicMark differ only in the marker handed to toggleMark: "**" or "*".
 */
private fun boldMark(mark: (MarkEdit) -> Unit, shown: TextFieldValue, sel: TextRange) = mark(toggleMark(shown.text, sel.start, sel.end, "**"))

private fun italicMark(mark: (MarkEdit) -> Unit, shown: TextFieldValue, sel: TextRange) = mark(toggleMark(shown.text, sel.start, sel.end, "*"))

private fun insertLink(
    shown: TextFieldValue,
    ask: LinkAsk,
    mark: (MarkEdit) -> Unit,
    linking: androidx.compose.runtime.MutableState<LinkAsk?>,
    label: String,
    url: String,
) {
    // Closes the dialog first, then replaces the stored range with the link.
    linking.value = null
    // Границы из запроса приводим к текущей длине текста.
    val text = shown.text
    // For example, start 8 and end 12 on a 10-character text become 8 and 10; end never falls
    // before start.
    val start = ask.start.coerceIn(0, text.length)
    val end = ask.end.coerceIn(start, text.length)
    val link = "[$label]($url)"
    val next = text.substring(0, start) + link + text.substring(end)
    // Каретка — сразу за ссылкой.
    mark(MarkEdit(next, start + link.length, start + link.length))
}

// Сжимает выделение до непробельных краёв; подпись для диалога — через linkLabel.
private fun linkAsk(text: String, start: Int, end: Int): LinkAsk {
    // For example, in "a  hi  b" the selection 1..6 shrinks to 3..5 with label "hi". A selection
    // of only whitespace ends as an empty range at its end with an empty label, so the link goes
    // in at that point.
    val selStart = start.coerceIn(0, text.length)
    val selEnd = end.coerceIn(selStart, text.length)
    var left = selStart
    var right = selEnd
    while (left < right && text[left].isWhitespace()) left++
    while (right > left && text[right - 1].isWhitespace()) right--
    val selected = text.substring(left, right)
    return LinkAsk(left, right, linkLabel(selected))
}

@Composable
private fun LinkDialog(initialLabel: String, onDismiss: () -> Unit, onInsert: (label: String, url: String) -> Unit) {
    // label, url and urlError use plain remember and start fresh each time the dialog enters
    // composition.
    var label by remember { mutableStateOf(initialLabel) }
    var url by remember { mutableStateOf("") }
    var urlError by remember { mutableStateOf<String?>(null) }
    PoolDialog(
        title = "Ссылка",
        onDismiss = onDismiss,
        actions = {
            PoolButton("Отмена", onDismiss, PoolButtonVariant.Secondary)
            val insertNamedLink = androidx.compose.runtime.remember(onInsert) {
                {
                    // linkUrl возвращает null, если адрес не годится для ссылки.
                    val address = linkUrl(url)
                    // A rejected address shows an example format under the field. Otherwise the
                    // label goes through linkLabel, which collapses whitespace and turns square
                    // brackets into round ones, because INLINE's link label may not contain
                    // brackets.
                    if (address == null) urlError = "Адрес — как в браузере: https://club.example/raspisanie"
                    else onInsert(linkLabel(label), address)
                }
            }
            PoolButton("Вставить", insertNamedLink, enabled = label.isNotBlank() && url.isNotBlank())
        },
    ) {
        // Editing either field clears the error; the label is capped at 200 characters.
        PoolField(
            label, { label = it.take(200); urlError = null },
            "Текст ссылки", "расписание тренировок",
        )
        Spacer(Modifier.height(12.dp))
        // The address is trimmed on every keystroke, so it cannot start or end with spaces.
        PoolField(
            url, { url = it.trim(); urlError = null }, "Адрес", "https://…",
            keyboardType = KeyboardType.Uri,
            hint = "Ссылка откроется у родителя в браузере",
            error = urlError,
        )
    }
}

// The article preview screen: shows the title, rubric, lead, cover and blocks of an article
// with a back button.
@Composable
private fun ArticlePreview(form: ArticleForm, state: PoolSettingsState, rubric: String?, onBack: () -> Unit) {
    // The preview works on the unsaved form: the title is trimmed, and blocks without content, as
    // hasContent judges them, are left out.
    val title = form.title.trim()
    val blocks = form.blocks.filter { it.hasContent() }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = PoolScreenPadding),
    ) {
        ScreenHeader("Предпросмотр", subtitle = "так статью увидят родители", onBack = onBack)
        Spacer(Modifier.height(8.dp))
        rubric?.let { Text(it.uppercase(), style = MaterialTheme.typography.labelSmall, color = cyan700, modifier = Modifier.padding(bottom = 4.dp)) }
        Text(if (title.isEmpty()) "Без заголовка" else title,
            style = MaterialTheme.typography.headlineMedium,
            color = if (title.isEmpty()) neutral700 else ink)
        form.lead.trim().takeIf { it.isNotEmpty() }?.let {
            Text(it, fontSize = 20.sp, lineHeight = 28.sp,
                color = neutral800, modifier = Modifier.padding(top = 10.dp))
        }
        // The cover is shown above the body at full width, with "Обложка" as its description.
        form.coverId?.let { Spacer(Modifier.height(16.dp)); PreviewImage(it, state, "Обложка") }
        Spacer(Modifier.height(6.dp))
        if (blocks.isEmpty()) {
            Text("Текста пока нет", style = MaterialTheme.typography.bodyLarge.copy(fontSize = 19.sp, lineHeight = 29.sp),
                color = neutral700, modifier = Modifier.padding(top = 12.dp))
        }
        blocks.forEach { PreviewBlock(it, state) }
        Spacer(Modifier.height(28.dp))
        PoolButton("← Редактировать", onBack, variant = PoolButtonVariant.Ghost, fullWidth = true)
        Spacer(Modifier.height(96.dp))
    }
}

// Renders one article block according to its type; unknown types render nothing.
@Composable
private fun PreviewBlock(block: BlockForm, state: PoolSettingsState) {
    // Shared body style for paragraphs, list items and quotes: 19 sp justified text with automatic
    // hyphenation.
    val articleBody = MaterialTheme.typography.bodyLarge.copy(
        fontSize = 19.sp,
        textAlign = TextAlign.Justify,
        lineHeight = 29.sp,
        hyphens = Hyphens.Auto
    )
    // Paragraph and quote text splits into paragraphs at blank lines, and each paragraph gets
    // inline markup; headings are shown trimmed and without inline markup.
    when (block.type) {
        "p" -> articleParagraphs(block.text).forEach { paragraph ->
            Text(articleInline(paragraph), modifier = Modifier.padding(top = 12.dp), color = ink, style = articleBody)
        }
        "h2" -> Text(block.text.trim(), modifier = Modifier.padding(top = 24.dp, bottom = 2.dp), color = ink, fontSize = 24.sp, fontWeight = FontWeight.SemiBold, lineHeight = 29.sp)
        "h3" -> Text(block.text.trim(), modifier = Modifier.padding(top = 18.dp), color = ink, fontSize = 21.sp, fontWeight = FontWeight.SemiBold, lineHeight = 27.sp)
        "list" -> Column(modifier = Modifier.padding(top = 12.dp)) { listItems(block.text).forEachIndexed { index, item ->
            Row(modifier = Modifier.padding(bottom = 6.dp)) {
                // Ordered lists number items from 1 by their position after empty lines were
                // dropped.
                Text(if (block.ordered) "${index + 1}." else "•", modifier = Modifier.width(34.dp), color = ink, style = articleBody)
                Text(articleInline(item), modifier = Modifier.weight(1f), color = ink, style = articleBody)
            }
        } }
        "image" -> Column(modifier = Modifier.padding(top = 16.dp)) {
            // The caption doubles as the image description, with "Картинка" when it is blank.
            PreviewImage(block.imageId, state, block.caption.ifBlank { "Картинка" })
            block.caption.trim().takeIf { it.isNotEmpty() }?.let { Text(it, modifier = Modifier.padding(top = 6.dp), color = neutral700, fontSize = 15.sp, lineHeight = 20.sp) }
        }
        "quote" -> Column(modifier = Modifier.padding(top = 14.dp).fillMaxWidth().background(cyan100).drawBehind {
            // Accent bar along the left edge of the quote.
            drawRect(cyan, size = Size(3.dp.toPx(), size.height))
        }.padding(start = 15.dp, top = 2.dp, end = 12.dp, bottom = 14.dp)) {
            articleParagraphs(block.text).forEach { paragraph ->
                Text(articleInline(paragraph), modifier = Modifier.padding(top = 12.dp), color = ink, style = articleBody)
            }
        }
    }
}

@Composable
private fun PreviewImage(
    id: String?,
    state: PoolSettingsState,
    description: String?,
) {
    // The aspect ratio comes from the loaded thumbnail, with a zero height guarded against.
    val bmp = id?.let { state.thumbs[it] }
    // Fall back to 16:9 until the thumbnail is loaded.
    val ratio = if (bmp != null && bmp.height > 0) bmp.width.toFloat() / bmp.height else 16f / 9f
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Height follows the width but is capped at 520 dp. At 360 dp width, a 4:3 thumbnail gets
        // 270 dp, while a 1:2 portrait would need 720 dp and gets 520 dp.
        val height = minOf(maxWidth / ratio, 520.dp)
        Box(
            modifier = Modifier.fillMaxWidth().height(height)
                .clip(RoundedCornerShape(poolCornerSmall)).background(neutral200),
            contentAlignment = Alignment.Center,
        ) {
            when {
                bmp != null -> Image(bitmap = bmp, contentDescription = description,
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                // Three states: the thumbnail, a failure text when loading it failed, or otherwise
                // a spinner, which a null id also gets.
                id != null && id in state.thumbsFailed ->
                    Text("картинка не открылась", fontSize = 12.sp, color = neutral700)
                else -> CircularProgressIndicator(modifier = Modifier.size(22.dp),
                    color = cyan700, strokeWidth = 2.dp)
            }
        }
    }
}

/** Inline-разметка статей в AnnotatedString. */
internal fun articleInline(text: String): AnnotatedString = buildAnnotatedString { appendInline(text, 0) }

/** Режем текст на абзацы по пустым строкам; пустые абзацы отбрасываем. */
private fun articleParagraphs(text: String): List<String> =
    text.replace("\r\n", "\n").replace("\r", "\n").trim()
        .split(Regex("\n[ \t]*\n+"))
        .map { it.trim() }.filter { it.isNotEmpty() }

private fun AnnotatedString.Builder.appendInline(text: String, depth: Int) {
    // Past depth 3 the text is appended raw, markers included; markSpans stops at the same depth,
    // so the toggling code treats that text as plain too.
    if (depth > 3) {
        append(text)
        return
    }
    var last = 0
    for (m in INLINE.findAll(text)) {
        // Plain text between the previous match and this one.
        append(text.substring(last, m.range.first))
        val g = m.groupValues
        when {
            // Group 1 with group 2 is a link, group 3 is bold italic, group 4 is bold and group 5
            // is italic. Each alternative's inner group needs at least one character, so the group
            // of the matched alternative is never empty.
            g[1].isNotEmpty() -> withLink(
                LinkAnnotation.Url(
                    g[2],
                    TextLinkStyles(SpanStyle(color = cyan700, textDecoration = TextDecoration.Underline)),
                ),
            ) { appendInline(g[1], depth + 1) }
            g[3].isNotEmpty() -> withStyle(
                SpanStyle(fontWeight = FontWeight.Bold, fontStyle = FontStyle.Italic),
            ) { appendInline(g[3], depth + 1) }
            g[4].isNotEmpty() -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                appendInline(g[4], depth + 1)
            }
            else -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) {
                appendInline(g[5], depth + 1)
            }
        }
        // range.last is inclusive, hence the +1.
        last = m.range.last + 1
    }
    // The tail after the last match, or the whole text when nothing matched.
    append(text.substring(last))
}

/** Walks [text] the same way [appendInline] does, recording each inline mark, links included (see [MarkSpan]). */
private fun markSpans(
    text: String,
    offset: Int = 0,
    depth: Int = 0,
    out: MutableList<MarkSpan> = mutableListOf(),
): List<MarkSpan> {
    // Same depth limit as appendInline, so nothing deeper than depth 3 is recorded.
    if (depth > 3) return out
    for (m in INLINE.findAll(text)) {
        val g = m.groupValues
        // stars is 0 for a link, otherwise the marker width of the matched alternative: 3, 2 or 1.
        val (stars, inner) = when {
            g[1].isNotEmpty() -> 0 to g[1]
            g[3].isNotEmpty() -> 3 to g[3]
            g[4].isNotEmpty() -> 2 to g[4]
            else -> 1 to g[5]
        }
        val start = offset + m.range.first
        // A link's opening marker is the single "[". For example, "x **ab**" gives start 2,
        // innerStart 4, innerEnd 6 and end 8.
        val innerStart = start + stars.coerceAtLeast(1)
        out += MarkSpan(start, innerStart, innerStart + inner.length, offset + m.range.last + 1, stars, depth)
        // Inner matches are found in the inner text and shifted by innerStart, so all positions
        // refer to the original text.
        markSpans(inner, innerStart, depth + 1, out)
    }
    return out
}

/** Number of `*` immediately before [end]. */
private fun starsBefore(text: String, end: Int): Int {
    // Counts stars backwards from end, stopping at index 0; for example, "a**b" at 3 gives 2.
    var i = end
    while (i > 0 && text[i - 1] == '*') i--
    return end - i
}

/** Number of `*` starting at [start]. */
private fun starsFrom(text: String, start: Int): Int {
    var i = start
    while (i < text.length && text[i] == '*') i++
    return i - start
}

private fun trimmedRange(text: String, start: Int, end: Int): Pair<Int, Int> {
    var s = start
    // An end before start is raised to start, which gives an empty range.
    var e = end.coerceAtLeast(start)
    while (s < e && text[s].isWhitespace()) s++
    while (e > s && text[e - 1].isWhitespace()) e--
    return s to e
}

/** Splits [piece] into its leading whitespace, its core, and its trailing whitespace. */
private fun edges(piece: String): Triple<String, String, String> {
    // For example, "  ab c " splits into "  ", "ab c" and " "; an all-whitespace piece goes wholly
    // to the lead, with an empty core and trail.
    val lead = piece.takeWhile { it.isWhitespace() }
    val core = piece.substring(lead.length).trimEnd()
    val trail = piece.substring(lead.length + core.length)
    return Triple(lead, core, trail)
}

/**
 * Toggles bold (`**`) or italic (`*`) [mark] on the selection and returns the edited text
 * with the new selection.
 *
 *  - An empty selection inserts an empty marker pair, or removes the empty pair the caret
 *    sits in.
 *  - A selection made only of stars is left unchanged.
 *  - A multi-line selection is handled line by line.
 *  - If nothing can be changed, the text and selection are returned as they were.
 */
fun toggleMark(text: String, selectionStart: Int, selectionEnd: Int, mark: String): MarkEdit {
    val bit = if (mark.length == 2) BOLD else ITALIC // width of the requested tag: 2 = bold, 1 = italic
    // Selection ends may come in either order and outside the text, so both are ordered and
    // clamped.
    val lo = minOf(selectionStart, selectionEnd).coerceIn(0, text.length)
    val hi = maxOf(selectionStart, selectionEnd).coerceIn(0, text.length)

    if (lo == hi) return emptyMark(text, lo, mark)

    // Whitespace at the selection edges is never marked: "ab " selected whole in "ab c" becomes
    // "*ab* c" with italic.
    val (s, e) = trimmedRange(text, lo, hi)
    val core = text.substring(s, e)
    // Returning lo and hi keeps the selection exactly as the user made it.
    if (core.all { it == '*' }) return MarkEdit(text, lo, hi) // only stars — nothing to mark

    // Spans are read once from the unchanged text; every change is planned in its positions and
    // applied together at the end.
    val spans = markSpans(text)

    // Multi-line selection: each line is marked or unmarked on its own.
    val changes = if (core.contains('\n')) {
        lineMarkChanges(text, s, e, bit, spans)
    } else {
        listOfNotNull(markChange(text, s, e, bit, spans, wrapOnly = false))
    }
    return applyMarkChanges(text, changes, s, e) ?: MarkEdit(text, lo, hi)
}

/** The requested tag with nothing selected: an empty marker pair, or removal of a pristine one. */
private fun emptyMark(text: String, at: Int, mark: String): MarkEdit {
    // w is the marker width, 2 for bold and 1 for italic. For example, in "ab" with the caret at
    // 1, bold gives "a****b" with the caret at 3 between the pairs; pressing bold again there
    // removes both runs, giving "ab" with the caret at 1.
    val w = mark.length
    // The caret sits exactly between two runs of the toggled width, and no mark with real
    // content encloses it: that empty pair is removed instead of nesting another one.
    val pureEmptyPair = starsBefore(text, at) == w && starsFrom(text, at) == w &&
        markSpans(text).none { sp ->
            at in (sp.start + 1) until sp.end &&
                text.substring(sp.innerStart, sp.innerEnd).any { it != '*' }
        }
    return if (pureEmptyPair) {
        MarkEdit(
            text.substring(0, at - w) + text.substring(at + w),
            at - w, at - w,
        )
    } else {
        MarkEdit(
            text.substring(0, at) + mark + mark + text.substring(at),
            at + w, at + w,
        )
    }
}

private fun applyMarkChanges(
    text: String,
    changes: List<MarkChange>,
    s: Int,
    e: Int,
): MarkEdit? {
    // Null makes toggleMark return the text and selection unchanged.
    if (changes.isEmpty()) return null
    // Changes are applied left to right by start position.
    val ordered = changes.sortedBy { it.start }
    val sb = StringBuilder()
    var last = 0
    var shift = 0
    var lastShift = 0
    // shift sums the length change of all changes so far; lastShift is that sum before the last
    // change, used to move the last change's own selection end.
    for (c in ordered) {
        sb.append(text, last, c.start).append(c.with)
        last = c.end
        lastShift = shift
        shift += c.with.length - (c.end - c.start)
    }
    sb.append(text.substring(last))
    val first = ordered.first()
    val lastChange = ordered.last()
    // For example, one change replacing 0..3 ("a b") with "*a b*" and selection 0..5, with s = 0
    // and e = 3: the start is not before the change, so it is 0; the end is not past it, so it is
    // 5 + 0 = 5, selecting "*a b*".
    val newStart = if (s < first.start) s else first.selStart
    val newEnd = if (e > lastChange.end) {
        e + shift
    } else {
        lastChange.selEnd + lastShift
    }
    return MarkEdit(sb.toString(), newStart, newEnd)
}

private fun lineMarkChanges(
    text: String,
    s: Int,
    e: Int,
    bit: Int,
    spans: List<MarkSpan>,
): List<MarkChange> {
    val lines = mutableListOf<Pair<Int, Int>>()
    var lineStart = s
    while (true) {
        val nl = text.indexOf('\n', lineStart)
        // A newline at or past e does not end a line inside the selection; the last line ends at
        // e.
        val end = if (nl in 0..<e) nl else e
        val (ls, le) = trimmedRange(text, lineStart, end)
        if (ls < le && text.substring(ls, le).any { it != '*' }) lines += ls to le
        if (end >= e) break
        lineStart = end + 1
    }
    // Lines are compared by their range grown over the marks that enclose them.
    val marked = lines.all { (ls, le) ->
        val (gs, ge) = grownRange(ls, le, spans)
        // All lines are checked for the level before anything changes, so one press either marks
        // every line or unmarks every line.
        allMarked(text, gs, ge, bit, spans)
    }
    // Some line is not fully marked yet: wrap every line.
    if (!marked) {
        // With wrapOnly, lines already marked return null and stay as they are; for example,
        // italic on "*ab*\ncd" gives "*ab*\n*cd*".
        return lines.mapNotNull { (ls, le) -> markChange(text, ls, le, bit, spans, wrapOnly = true) }
    }
    // Every line is already marked: unmark each one, dropping changes [keepsVisible] rejects.
    return lines.mapNotNull { (ls, le) ->
        markChange(text, ls, le, bit, spans, wrapOnly = false)?.takeIf { keepsVisible(text, it) }
    }
}

/**
 * Works out the change that toggles level [bit] on the selection, or null when nothing should
 * change. With [wrapOnly] only adding the level is allowed.
 */
private fun markChange(
    text: String,
    selStart: Int,
    selEnd: Int,
    bit: Int,
    spans: List<MarkSpan>,
    wrapOnly: Boolean,
): MarkChange? {
    // Works on the selection grown over partly selected spans; see grownRange.
    val (s, e) = grownRange(selStart, selEnd, spans)
    // The selection matches one span of this level up to its markers, such as "ab" or "**ab**"
    // inside "**ab**"; bold then removes the pair, leaving "ab" selected.
    exactSpan(spans, s, e, bit)?.let { return if (wrapOnly) null else unwrapSpan(text, it, bit) }
    // Both ends inside the same span of this level: cut that span and add the level where wanted.
    spans.filter { it.stars > 0 && it.has(bit) && it.covers(s, e) }.maxByOrNull { it.depth }
        ?.let { return if (wrapOnly) null else splitSpan(text, it, s, e, bit, spans) }
    // The whole range already carries this level: take it off, but only when the original
    // selection carries it too.
    if (allMarked(text, s, e, bit, spans)) {
        // In the line-by-line wrap pass, an already marked range is left alone.
        if (wrapOnly) return null
        // allMarked is false for a range without a visible character, so a selection made only of
        // marker characters removes nothing even when the grown range is marked.
        if (!allMarked(text, selStart, selEnd, bit, spans)) return null
        // When unmarkRange yields no change, the code goes on to the wrapping cases below.
        unmarkRange(text, selStart, selEnd, s, e, bit, spans)?.let { return it }
    }
    // Inside a span of other levels: work on the trimmed part of its interior.
    spans.filter { it.stars > 0 && it.covers(s, e) }.maxByOrNull { it.depth }?.let { anchor ->
        val (cs, ce) = trimmedRange(text, maxOf(s, anchor.innerStart), minOf(e, anchor.innerEnd))
        // The part inside the anchor is only whitespace, so there is nothing to do.
        if (cs == ce) return null
        return when {
            // Italic that stops short of the interior's end is wrapped in place; otherwise, and
            // always for bold, the anchor span is split so the level becomes part of its star
            // counts.
            bit != BOLD && ce != anchor.innerEnd -> wrapRange(text, cs, ce, bit)
            else -> splitSpan(text, anchor, cs, ce, bit, spans)
        }
    }
    // Plain text: the grown range is wrapped after same-level marks inside it are taken off.
    return wrapRange(text, s, e, bit)
}

/**
 * Grows the range until no span it touches sticks partly out of it, unless the range lies within
 * that span's interior.
 */
private fun grownRange(selStart: Int, selEnd: Int, spans: List<MarkSpan>): Pair<Int, Int> {
    var s = selStart
    var e = selEnd
    var changed = true
    while (changed) {
        changed = false
        for (span in spans) {
            val overlaps = span.start < e && s < span.end
            val inside = s <= span.start && span.end <= e
            // For a link, only its label interior counts as inside; for star spans, the span's
            // covers check decides.
            val guest = if (span.stars == 0) span.innerStart <= s && e <= span.innerEnd
                        else span.covers(s, e)
            if (overlaps && !inside && !guest) {
                s = minOf(s, span.start)
                e = maxOf(e, span.end)
                changed = true
            }
        }
    }
    return s to e
}

/** The deepest span of this level whose opening marker holds [s] and closing marker holds [e]. */
private fun exactSpan(spans: List<MarkSpan>, s: Int, e: Int, bit: Int): MarkSpan? =
    spans.filter { it.stars > 0 && it.has(bit) && it.start <= s && s <= it.innerStart && e <= it.end && it.innerEnd <= e }
        .maxByOrNull { it.depth }

/** Every visible character in the range carries this level already (spaces don't count). */
private fun allMarked(text: String, s: Int, e: Int, bit: Int, spans: List<MarkSpan>): Boolean {
    // An empty range counts as not marked.
    if (s >= e) return false
    // A position is "marked" when a level-bearing span covers its interior; markers and whitespace
    // are left out of the check.
    val covered = BooleanArray(e - s)
    // hidden holds marker positions of any span, and covered holds interior positions of spans
    // carrying this level. For example, with bold on "**ab** c", range 0..6 is marked but 0..8 is
    // not, because "c" is not covered.
    val hidden = BooleanArray(e - s)
    for (span in spans) {
        if (span.end <= s || e <= span.start) continue
        fun mark(arr: BooleanArray, from: Int, to: Int) {
            for (i in maxOf(from, s) until minOf(to, e)) arr[i - s] = true
        }
        mark(hidden, span.start, span.innerStart)
        mark(hidden, span.innerEnd, span.end)
        if (span.stars > 0 && span.has(bit)) mark(covered, span.innerStart, span.innerEnd)
    }
    // any stays false when only markers and spaces were seen.
    var any = false
    for (i in s until e) {
        // Markers and whitespace are skipped, so they never make a range count as unmarked.
        if (hidden[i - s] || text[i].isWhitespace()) continue
        if (!covered[i - s]) return false
        any = true
    }
    return any
}

/**
 * Rebuilds the range [s, e) with [bit] removed from the spans of this level that touch the
 * selection; null when no span was changed or the visible text would change.
 */
private fun unmarkRange(
    text: String, selStart: Int, selEnd: Int,
    s: Int, e: Int, bit: Int, spans: List<MarkSpan>,
): MarkChange? {
    // The rebuilt range is written to `out`. caretStart and caretEnd become the new selection, or
    // stay -1 when no span was split.
    val out = StringBuilder()
    var caretStart = -1
    var caretEnd = -1

    // Copies [from, to) into out, descending into touched spans without this level and replacing
    // touched spans of this level by their split form.
    fun rewrite(from: Int, to: Int) {
        // Only spans lying wholly in [from, to) count, and of those only the outermost ones;
        // nested spans are handled by the recursive call.
        val inside = spans.filter { it.start >= from && it.end <= to }
        val children = inside
            .filter { sp -> inside.none { it.depth < sp.depth && it.start <= sp.start && sp.end <= it.end } }
            .sortedBy { it.start }
        var last = from
        for (sp in children) {
            out.append(text, last, sp.start)
            last = sp.end
            // Spans that do not overlap the selection are copied unchanged, markers included.
            val overlaps = sp.start < selEnd && selStart < sp.end
            if (overlaps && (sp.stars <= 0 || !sp.has(bit))) {
                // Its markers are kept as typed; only its interior is rewritten.
                out.append(text, sp.start, sp.innerStart)
                rewrite(sp.innerStart, sp.innerEnd)
                out.append(text, sp.innerEnd, sp.end)
                continue
            }
            // A span of this level that overlaps the selection is replaced by its split form; a
            // split of null leaves it as typed.
            val split = if (overlaps) splitSpan(text, sp, selStart, selEnd, bit, spans) else null
            if (split == null) {
                out.append(text, sp.start, sp.end)
            } else {
                // Converts the split's selection from original positions to positions in the
                // rebuilt text: s, plus what `out` already holds, plus the selection's offset
                // inside the split.
                val delta = out.length - (split.start - s)
                if (caretStart < 0) caretStart = split.selStart + delta
                caretEnd = split.selEnd + delta
                out.append(split.with)
            }
        }
        out.append(text, last, to)
    }

    rewrite(s, e)
    // No span of this level overlapped the selection.
    if (caretStart < 0) return null
    val result = out.toString()
    val change = MarkChange(s, e, result, caretStart, caretEnd)
    // The rebuild is refused when the visible text of its lines would differ.
    return if (keepsVisible(text, change)) change else null
}

/** Whether applying the change leaves the visible text of the affected lines unchanged. */
private fun keepsVisible(text: String, c: MarkChange): Boolean {
    // Line bounds are taken around the change so that whole lines are compared; a change whose new
    // star runs no longer pair up would leave stars visible and fail the check.
    val lineStart = text.lastIndexOf('\n', c.start - 1) + 1
    val lineEnd = text.indexOf('\n', c.end).let { if (it < 0) text.length else it }
    val before = text.substring(lineStart, c.start) + c.with + text.substring(c.end, lineEnd)
    return visibleText(before) == visibleText(text.substring(lineStart, lineEnd))
}

/** The text with the markers of every span removed. */
private fun visibleText(text: String): String {
    val hidden = BooleanArray(text.length)
    markSpans(text).forEach { span ->
        for (i in span.start until span.innerStart) hidden[i] = true
        for (i in span.innerEnd until span.end) hidden[i] = true
    }
    return text.filterIndexed { i, _ -> !hidden[i] }
}

/**
 * Takes one level off a whole span: "***a***" becomes "*a*" with bold and "**a**" with italic. The
 * new selection covers the inner text.
 */
private fun unwrapSpan(text: String, span: MarkSpan, bit: Int): MarkChange {
    val delim = "*".repeat(span.stars xor bit) // bit cleared, or empty when it was the only level
    val inner = text.substring(span.innerStart, span.innerEnd)
    return MarkChange(
        span.start, span.end, delim + inner + delim,
        span.start + delim.length, span.start + delim.length + inner.length,
    )
}

/** Переключить бит `bit` на части [s0, e0) внутри пары `span`: пара делится на «до», «середину» и «после». */
private fun splitSpan(text: String, span: MarkSpan, s0: Int, e0: Int, bit: Int,
                      spans: List<MarkSpan>): MarkChange? {
    // Расширить диапазон до целых вложенных пар разметки.
    var s = s0.coerceAtLeast(span.innerStart)
    // The working range is clamped to the span's interior.
    var e = e0.coerceAtMost(span.innerEnd)
    // Spans nested inside the interior; the loop below grows the range over any of them it cuts,
    // so no inner pair is split in half.
    val nested = spans.filter {
        it.depth > span.depth && it.start >= span.innerStart && it.end <= span.innerEnd
    }
    var changed = true
    while (changed) {
        changed = false
        for (n in nested) {
            if (n.start < e && s < n.end && (n.start < s || e < n.end)) {
                s = minOf(s, n.start); e = maxOf(e, n.end); changed = true
            }
        }
    }
    // Whitespace edges stay with the before and after parts; a selection of only whitespace gives
    // no change.
    val (ts, te) = trimmedRange(text, s, e)
    if (ts == te) return null
    // For example, "**abc**" with "b" selected and bold gives before "**a**", middle "b" and after
    // "**c**", so "**a**b**c**" with "b" selected at 5..6. An empty part stays empty, so selecting
    // "ab" gives "ab**c**".
    val before = wrapStars(text.substring(span.innerStart, ts), span.stars)
    // The middle first loses this level's own inner marks, then gets the span's levels with bit
    // toggled.
    val middle = wrapStars(stripMark(text.substring(ts, te), bit), span.stars xor bit)
    val after = wrapStars(text.substring(te, span.innerEnd), span.stars)
    // After the edit, the selection covers the middle part.
    val from = span.start + before.length
    return MarkChange(span.start, span.end, before + middle + after, from, from + middle.length)
}

private fun wrapRange(text: String, s: Int, e: Int, bit: Int): MarkChange {
    // For example, italic on "a *b* c" first drops the inner italic pair, then wraps the whole:
    // "*a b c*".
    val wrapped = wrapStars(stripMark(text.substring(s, e), bit), bit)
    return MarkChange(s, e, wrapped, s, s + wrapped.length)
}

/** Снять из фрагмента звёзды тех пар, в которых установлен бит `bit`. */
private fun stripMark(piece: String, bit: Int): String {
    // n is the level's marker width; each span carrying the level loses n stars at each end, so
    // bold on "***x***" leaves "*x*".
    val n = if (bit == BOLD) 2 else 1
    val cut = BooleanArray(piece.length)
    for (sp in markSpans(piece)) {
        if (sp.stars == 0 || !sp.has(bit)) continue
        for (i in sp.start until sp.start + n) cut[i] = true
        for (i in sp.end - n until sp.end) cut[i] = true
    }
    return piece.filterIndexed { i, _ -> !cut[i] }
}

/** Обернуть ядро фрагмента в `stars` звёзд, оставив пробельные края снаружи. */
private fun wrapStars(piece: String, stars: Int): String {
    val (lead, core, trail) = edges(piece)
    // Empty or whitespace-only pieces, and zero stars, return the piece unchanged; for example, "
    // ab " with 2 stars gives " **ab** ".
    if (core.isEmpty() || stars == 0) return piece
    // Width 3 is wrapped directly, while widths 1 and 2 may split the core; see italicCore and
    // boldCore.
    val content = when (stars) {
        1 -> italicCore(core)
        2 -> boldCore(core)
        else -> "***$core***"
    }
    return lead + content + trail
}

/** Жирное ядро: курсивная пара в самом конце ядра сливается с жирным в `***`. */
private fun boldCore(core: String): String {
    // Only a top-level italic pair that ends the core but does not start it is merged. When it is
    // the whole core, the plain "**" wrap already yields "***…***". For example, "ab *cd*" becomes
    // "**ab** ***cd***".
    val last = markSpans(core).lastOrNull { it.depth == 0 }
    if (last != null && last.stars == 1 && last.end == core.length && last.start > 0) {
        val o = last.innerStart
        return wrapStars(core.substring(0, last.start), 2) + "***" + core.substring(o, last.innerEnd) + "***"
    }
    return "**$core**"
}

/** Курсивное ядро: обёртка прерывается на жирных парах и на скобочных фрагментах со звёздами внутри. */
private fun italicCore(core: String): String {
    // Stops are top-level bold pairs and links whose label holds a star. INLINE's italic inner
    // text may not contain "*", so a single italic pair cannot reach across them.
    val stops = markSpans(core)
        .filter { it.depth == 0 && (it.stars == 2 ||
            (it.stars == 0 && core.substring(it.innerStart, it.innerEnd).contains('*'))) }
    if (stops.isEmpty()) return "*$core*"
    val out = StringBuilder()
    var last = 0
    for (sp in stops) {
        out.append(wrapStars(core.substring(last, sp.start), 1))
        // For example, "a **b** c" becomes "*a* ***b*** *c*": the text around the bold pair is
        // wrapped separately, and the pair itself becomes bold italic.
        if (sp.stars == 2) {
            out.append("***").append(core.substring(sp.innerStart, sp.innerEnd)).append("***")
        } else {
            // Скобочный фрагмент: курсив ставится только внутри `[...]`.
            out.append('[').append(wrapStars(core.substring(sp.innerStart, sp.innerEnd), 1))
            // After the italic label, the "](url)" part is copied unchanged.
            out.append(core.substring(sp.innerEnd, sp.end))
        }
        last = sp.end
    }
    out.append(wrapStars(core.substring(last), 1))
    return out.toString()
}

/** Подпись ссылки: пробелы схлопываются, квадратные скобки заменяются круглыми. */
fun linkLabel(raw: String): String =
    Regex("\\s+").replace(raw, " ").trim().replace('[', '(').replace(']', ')')

/** URL ссылки или null, если адрес не годится; без схемы добавляется `https://`. */
fun linkUrl(raw: String): String? {
    // Null for empty input or any whitespace inside the address.
    var u = raw.trim()
    if (u.isEmpty() || u.any { it.isWhitespace() }) return null
    val scheme = Regex("^(https?)://", RegexOption.IGNORE_CASE).find(u)
    u = if (scheme != null) {
        scheme.groupValues[1].lowercase(Locale.ROOT) + u.substring(scheme.groupValues[1].length)
    } else {
        // Other schemes are refused: anything containing "://", or a leading word followed by ":"
        // and a non-digit, as in "mailto:x". A colon followed by a digit is not taken as a scheme,
        // so "localhost:8080" gets the https prefix here.
        if (u.contains("://") || Regex("^[a-z]+:[^0-9]", RegexOption.IGNORE_CASE).containsMatchIn(u)) return null
        "https://$u"
    }
    // Parentheses are percent-encoded because INLINE's link pattern does not allow them in the
    // URL.
    u = u.replace("(", "%28").replace(")", "%29")
    val host = u.substringAfter("://").substringBefore('/').substringBefore('?').substringBefore('#')
        .substringAfterLast('@')
    return if (host.contains('.') && !host.startsWith('.') && !host.endsWith('.')) u else null
}
