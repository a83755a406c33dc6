package ru.pelvovan.app.ui.admin.sections

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.data.remote.PoolArticle

private const val MAX_ARTICLE_IMAGES = 30

/** Обложка статьи — отдельный слот загрузки. */
private const val COVER_PLACE = "cover"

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
    // The baseline is rebuilt only when the article changes, so a newRubric change alone does not
    // reset it.
    val baseline = remember(article) { articleForm(article, newRubric) }
    // Буфер статьи хранится как черновик и переживает пересоздание экрана.
    var form by rememberDraft(ArticleForm.serializer(), article) { baseline }
    var previewing by rememberSaveable { mutableStateOf(false) }
    var deleting by rememberSaveable { mutableStateOf(false) }
    var choosingRubric by rememberSaveable { mutableStateOf(false) }
    var adding by rememberSaveable { mutableStateOf<Int?>(null) }
    // Загрузки этого редактора помечаются своим префиксом слота.
    val uploadForm = rememberUploadForm()
    // A slot is the form prefix plus the place. With prefix P and place "cover" it is "P/cover",
    // and removePrefix below gives back "cover".
    val slotOf = remember(uploadForm) { { place: String -> "$uploadForm/$place" } }

    // Changes are measured on plain() of both forms, so only what plain() keeps counts as an edit.
    val dirty = form.plain() != baseline.plain()
    val busy = state.saving || state.uploading
    val images = form.images()
    // At 30 images no more image blocks are allowed.
    val imagesFull = images.size >= MAX_ARTICLE_IMAGES
    // Ошибка загрузки относится к этой форме, только если её слот — обложка
    // или один из блоков статьи.
    val uploadErrorPlace = state.uploadSlot?.takeIf { it.startsWith("$uploadForm/") }
        ?.removePrefix("$uploadForm/")?.takeIf {
            // A stored error is dropped when its block has since been deleted, so only the cover
            // or a block still in the form shows it.
            it == COVER_PLACE || form.blocks.any { block -> blockPlace(block.key) == it }
        }
    // This keeps the full slot with its prefix, so comparisons against it must go through slotOf.
    val uploadingPlace = if (state.uploading) state.uploadSlot else null
    val spot = rememberSaveSpot()
    // A new article can be saved unchanged, but only with a non-blank title and no save or upload
    // running.
    val canSave = form.title.isNotBlank() && !busy && (dirty || article == null)
    val saveLabel = if (article == null) "Добавить статью" else "Сохранить"

    val save: () -> Unit = {
        if (article == null) vm.saveArticleDraft(form) else vm.saveArticle(article.id, form)
    }

    // Подгружаем миниатюры всех картинок статьи.
    LaunchedEffect(images) { images.forEach(vm::loadThumb) }

    TakeUploads(state, vm, uploadForm) { place, id -> form = form.withImage(place, id) }

    val rubrics = state.articles?.rubrics.orEmpty()
    val rubricTitle = form.rubricId?.let { id ->
        rubrics.find { it.id == id }?.title
            ?: article?.rubric?.takeIf { it.id == id }?.title
    }

    // Preview returns early, so no dialog below is shown while it is open. The form and dialog
    // flags survive because they are saved state.
    if (previewing) {
        ArticlePreview(form, state, rubricTitle) { previewing = false }
        return
    }

    val pickCover: (PickedFile) -> Unit = { file -> vm.upload(file, slotOf(COVER_PLACE)) }

    SettingsPageColumn(
        article?.title ?: "Новая статья",
        "Полезная информация",
        dirty || state.uploading,
        onClose,
    ) {
        EditorField("Заголовок", form.title, { form = form.copy(title = it) })
        CategoryPickField(
            label = "Рубрика статьи",
            value = rubricTitle,
            placeholder = "Рубрика не выбрана",
            emptyHint = if (rubrics.isEmpty()) "Список рубрик не загрузился" else null,
        ) { choosingRubric = true }
        ArticleImageUploadField(
            label = "Обложка статьи",
            file = form.cover,
            uploading = uploadingPlace == slotOf(COVER_PLACE),
            error = if (uploadErrorPlace == COVER_PLACE) state.error else null,
            onUpload = pickCover,
        )
        // Повествование — лента блоков статьи.
        BlogBlocksField(
            blocks = form.blocks,
            titles = titles,
            thumbs = state.thumbs,
            busy = busy,
            imagesFull = imagesFull,
            uploadingSlot = uploadingPlace,
            errorPlace = uploadErrorPlace,
            error = state.error,
            slotOf = { slotOf(blockPlace(it)) },
            onAdd = { adding = form.blocks.size },
            onChange = { form = form.copy(blocks = it) },
            onUpload = { key, file -> vm.upload(file, slotOf(blockPlace(key))) },
        )
        PoolButton(saveLabel, save, enabled = canSave)
        PoolButton("Превью", { previewing = true }, PoolButtonVariant.Secondary)
        if (article != null) {
            PoolButton("Удалить статью", { deleting = true }, danger = true)
        }
    }

    if (choosingRubric) {
        val chosen = form.rubricId
        val choices = buildList {
            // Рубрику, убранную из списка, можно оставить, пока статья на неё ссылается.
            if (chosen != null &&
                state.articles != null &&
                rubricRemoved(chosen, rubrics)
            ) {
                add(
                    RubricChoice(
                        chosen,
                        rubricTitle ?: "Убранная рубрика",
                        "убрана из списка — оставить как есть",
                    ),
                )
            }
            rubrics.forEach { add(RubricChoice(it.id, it.title)) }
            // "none" stands for no rubric and is turned back into null when picked.
            add(RubricChoice("none", "Без рубрики"))
        }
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
    // adding holds the insert position. onAdd sets it to the block count, so a new block goes at
    // the end.
    adding?.let { position ->
        AddBlockDialog(
            titles,
            imagesFull,
            { type ->
                adding = null
                form = form.addBlock(type, position)
            },
            { adding = null },
        )
    }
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
