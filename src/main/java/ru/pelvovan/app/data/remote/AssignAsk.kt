/*
 * Plain holder, not serializable, of reason, confirm and message texts plus optional payer and
 * gender strings.
 */
package ru.pelvovan.app.data.remote

data class AssignAsk(
    val reason: String,
    val confirm: String,
    val message: String,
    val payer: String = "",
    val gender: String = "",
)
