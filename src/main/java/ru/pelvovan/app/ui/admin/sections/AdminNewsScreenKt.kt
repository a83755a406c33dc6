package ru.pelvovan.app.ui.admin.sections

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant

private fun getLeaving(leaving: MutableState<Boolean>): Boolean {
    return leaving.value
}
private fun setLeaving(leaving: MutableState<Boolean>, value: Boolean) {
    leaving.value = value
}
private fun onEditorClose(editor: NewsDraft, model: NewsViewModel, leaving: MutableState<Boolean>) {
    // A dirty draft asks for confirmation and stays open. A clean one closes at once.
    if (editor.dirty) setLeaving(leaving, true) else {
        model.closeEditor()
    }
}
private fun getPreviewing(previewing: MutableState<Boolean>): Boolean {
    return previewing.value
}
private fun setPreviewing(previewing: MutableState<Boolean>, value: Boolean) {
    previewing.value = value
}
private fun setUnpublishingDraft(unpublishingDraft: MutableState<Boolean>, value: Boolean) {
    unpublishingDraft.value = value
}
private fun getUnpublishingDraft(unpublishingDraft: MutableState<Boolean>): Boolean {
    return unpublishingDraft.value
}
private fun getRemovingPhoto(removingPhoto: MutableState<DraftImage?>): DraftImage? {
    return removingPhoto.value
}
internal fun setRemovingPhoto(removingPhoto: MutableState<DraftImage?>, draftImage: DraftImage?) {
    removingPhoto.value = draftImage
}
private fun getBodyValue(bodyValue: MutableState<TextFieldValue>): TextFieldValue {
    return bodyValue.value
}
private fun setBodyValue(bodyValue: MutableState<TextFieldValue>, textFieldValue: TextFieldValue) {
    bodyValue.value = textFieldValue
}
private fun saveAsDraftAndUnpublish(saveAsDraftChecked: () -> Unit, unpublishingDraft: MutableState<Boolean>) {
    // The confirmation flag is cleared before saving, so the dialog is gone whatever
    // saveAsDraftChecked does.
    setUnpublishingDraft(unpublishingDraft, false)
    saveAsDraftChecked()
}
private fun removePhotoAndClear(
    model: NewsViewModel,
    image: DraftImage,
    removingPhoto: MutableState<DraftImage?>
) {
    model.removePhoto(image.id)
    setRemovingPhoto(removingPhoto, null)
}
private fun submitEditor(
    submit: (() -> Unit) -> Unit,
    editor: NewsDraft,
    model: NewsViewModel
) {
    // An item that is already published keeps its state and saves changes. Any other item is
    // published.
    submit(
        if (editor.published) model::saveChanges else model::publish
    )
}
private fun onPublishClicked(
    editor: NewsDraft,
    submit: (() -> Unit) -> Unit,
    model: NewsViewModel,
    unpublishingDraft: MutableState<Boolean>
) {
    // A published item must be confirmed before it goes back to draft
    if (editor.published) setUnpublishingDraft(
        unpublishingDraft,
        true
    ) else submit(model::saveDraft)
}

@Composable
private fun leaveEditorButtons(model: NewsViewModel, leaving: MutableState<Boolean>) {
    PoolButton(
        text = "\u041e\u0441\u0442\u0430\u0442\u044c\u0441\u044f",
        onClick = { setLeaving(leaving, false) },
        variant = PoolButtonVariant.Secondary
    )
    PoolButton(
        text = "\u0417\u0430\u043a\u0440\u044b\u0442\u044c",
        onClick = { dismissEditor(model, leaving) },
        destructive = true
    )
}
private fun dismissEditor(model: NewsViewModel, leaving: MutableState<Boolean>) {
    // The prompt flag is cleared first so the confirmation does not outlive the editor.
    setLeaving(leaving, false)
    model.closeEditor()
}
private fun onBodyValueChanged(
    model: NewsViewModel,
    bodyValue: MutableState<TextFieldValue>,
    next: TextFieldValue
) {
    // Selection-only changes stay local; the model only hears about text edits
    val textChanged = next.text != getBodyValue(bodyValue).text
    // textChanged must be read before this write, because it compares next against the value
    // stored here.
    setBodyValue(bodyValue, next)
    // The model hears only text edits. A cursor move or selection change updates local state and
    // nothing else.
    if (textChanged) model.setBody(next.text)
}
private fun toggleBoldInBody(
    onBodyChange: (TextFieldValue) -> Unit,
    model: NewsViewModel,
    bodyValue: MutableState<TextFieldValue>
) {
    val edited = toggleBold(
        getBodyValue(bodyValue).text,
        getBodyValue(bodyValue).selection.start,
        getBodyValue(bodyValue).selection.end
    )
    val next =
        TextFieldValue(
            text = edited.text,
            selection = TextRange(edited.start, edited.end)
        )
    // The toggled text and its new selection go through onBodyChange, like a typed edit, instead
    // of being written straight into bodyValue.
    onBodyChange(next)
    // A null message shows nothing.
    edited.message?.let(model::showMessage)
}
