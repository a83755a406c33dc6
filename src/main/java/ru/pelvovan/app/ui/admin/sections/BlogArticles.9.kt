package ru.pelvovan.app.ui.admin.sections

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.data.remote.PoolArticle

// State readers and writers used by the article editor.
private fun readForm(formState: MutableState<ArticleForm>): ArticleForm = formState.value

private fun writeForm(formState: MutableState<ArticleForm>, form: ArticleForm) {
    // Composables reading this state recompose after the write.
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

/**
 * Null is accepted and clears the stored value.
 */
private fun writeAdding(addingState: MutableState<Int?>, adding: Int?) {
    addingState.value = adding
}

// Saves the current form; a null article means a new one is created.
private fun saveArticleClick(vm: PoolSettingsViewModel, article: PoolArticle?, formState: MutableState<ArticleForm>) {
    // The form is read once, at click time, so edits made after this call are not part of the
    // request.
    vm.saveArticle(article?.id, readForm(formState).toRequest())
}

// Uploads the picked file into the article's cover slot.
private fun uploadCover(vm: PoolSettingsViewModel, slotOf: (String) -> String, picked: PickedFile) {
    // The upload target comes from slotOf("cover"), so changing that mapping moves where the cover
    // is stored.
    vm.uploadPhoto(picked, slotOf("cover"))
}
