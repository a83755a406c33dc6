/*
 * Serializable category: a title and an items string, both empty when absent.
 */
package ru.pelvovan.app.ui.admin.sections

import kotlinx.serialization.Serializable

@Serializable
internal data class ChecklistCategoryForm(val title: String = "", val items: String = "")
