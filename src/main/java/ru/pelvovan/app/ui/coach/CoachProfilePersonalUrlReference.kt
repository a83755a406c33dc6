/*
 * Adapts a CoachProfileViewModel into a string callback that forwards each value to
 * editPersonalUrl.
 */
package ru.pelvovan.app.ui.coach


internal class CoachProfilePersonalUrlReference(private val receiver: Any?) : (String) -> Unit {
    override fun invoke(value: String) {
        (this.receiver as CoachProfileViewModel).editPersonalUrl(value)
    }
}
