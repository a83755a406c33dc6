/*
 * Serializable holder for lists of recent strings keyed by owner; a missing lists field decodes as
 * empty.
 */
package ru.pelvovan.app.ui.search

import kotlinx.serialization.Serializable

@Serializable
data class RecentBook(val lists: List<RecentList> = emptyList())
