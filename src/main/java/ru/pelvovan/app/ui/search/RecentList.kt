/*
 * Serializable record of one owner's recent strings; a missing items field decodes as an empty
 * list.
 */
package ru.pelvovan.app.ui.search

import kotlinx.serialization.Serializable

@Serializable
data class RecentList(val owner: String, val items: List<String> = emptyList())
