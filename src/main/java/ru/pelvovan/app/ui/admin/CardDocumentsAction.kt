package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.MutableState

/** «Анкета» в карточке: запоминаем id клиента/тренера, чьи документы показать. */
internal class CardDocumentsAction(private val id: String, private val documentsFor: MutableState<String?>) : () -> Unit {

    /**
     * Only records the id, replacing any id set before.
     */
    override fun invoke() {
        documentsFor.value = id
    }

}
