/*
 * Immutable value type tying one SaunaBooking to a text and a nullable why.
 */
package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.data.remote.SaunaBooking

data class SaunaContact(val booking: SaunaBooking, val text: String, val why: String?)
