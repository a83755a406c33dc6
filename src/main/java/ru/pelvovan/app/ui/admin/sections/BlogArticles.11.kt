package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.data.remote.BlogRubricOption
import ru.pelvovan.app.data.remote.PoolArticle

/** Загрузка выбранного фото блока в слот, привязанный к месту этого блока. */
private fun onBlockPhotoPicked(
    vm: PoolSettingsViewModel,
    slotOf: (String) -> String,
    block: BlockForm,
    picked: PickedFile,
) {
    // The slot comes from this block's place, so the photo lands in the slot of the block it was
    // picked for.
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
    // A new article (null) always shows the button, even without edits, because it has never been
    // saved; a saved, unchanged one has nothing to save.
    if (!dirty && article != null) return
    BlockSaveButton(
        spot = spot,
        place = blockPlace(block.key),
        state = state,
        enabled = canSave,
        onClick = save,
        label = saveLabel,
        variant = PoolButtonVariant.Ghost,
        compact = true,
    )
}


/** Ошибка сохранения блока — под самим блоком. */
@Composable
private fun blockSaveErrorSlot(spot: SaveSpot, block: BlockForm, state: PoolSettingsState) {
    BlockSaveError(spot, blockPlace(block.key), state, Modifier.padding(bottom = 6.dp))
}


/** Выбран тип нового блока: вставить его на позицию [at] и закрыть выбор. */
private fun onBlockTypeChosen(
    at: Int,
    formState: MutableState<ArticleForm>,
    addingState: MutableState<Int?>,
    type: String,
) {
    setArticleForm(formState, withBlock(articleForm(formState), at, type))
    // Null closes the type picker once the block is inserted.
    setAdding(addingState, null)
}


/** Подтверждено удаление статьи: закрыть диалог и удалить статью. */
private fun onDeleteConfirmed(
    spot: SaveSpot,
    vm: PoolSettingsViewModel,
    article: PoolArticle,
    deletingState: MutableState<Boolean>,
) {
    // The dialog is closed and the spot pressed with null, not a block place, before the delete
    // request, since deleting concerns the whole article.
    setDeleting(deletingState, false)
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
    // No error means nothing is drawn, so no empty gap.
    if (error == null) return
    Text(
        text = error,
        modifier = Modifier.padding(top = 6.dp),
        fontSize = 13.5.sp,
        lineHeight = 18.sp,
        color = magenta700,
    )
}
