/*
 * Describes what the first-month dialog acts on: either an athlete card with name, groups and
 * parent, or a pool request being approved with optional extras.
 */
package ru.pelvovan.app.ui.admin

import ru.pelvovan.app.data.remote.PoolRequest

/** Цель диалога «Первый месяц». */
sealed interface FirstMonthTarget {
    data class Card(
        val athleteId: String,
        val name: String,
        val groups: String?,
        val parent: String?,
    ) : FirstMonthTarget

    data class Approve(
        val request: PoolRequest,
        val familyUserId: String? = null,
        val reconsider: Boolean = false,
        val twin: String? = null,
    ) : FirstMonthTarget
}
