/*
 * Carries an optional message and error, with lanes starting at 4 and lanesLoaded false.
 */
package ru.pelvovan.app.ui.admin

data class SlotEditState(
    val message: String? = null,
    val error: String? = null,
    val lanes: Int = 4,
    val lanesLoaded: Boolean = false,
)
