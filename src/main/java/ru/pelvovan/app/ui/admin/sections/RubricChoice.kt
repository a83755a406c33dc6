/*
 * Immutable value type pairing a key and title with an optional note.
 */
package ru.pelvovan.app.ui.admin.sections

data class RubricChoice(val key: String, val title: String, val note: String? = null)
