package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.MutableState

/** «Анкета» в ряду очереди: запоминаем id клиента/тренера, чьи документы показать. */
internal class InboxDocumentsAction(private val id: String, private val documentsFor: MutableState<String?>) : () -> Unit {

    /**
     * Only records the id, replacing any earlier one; nothing loads here.
     */
    override fun invoke() {
        documentsFor.value = id
    }

}
