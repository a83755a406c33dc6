/*
 * Counts under sent and already, each zero when its key is absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RemindResponse(val sent: Int = 0, val already: Int = 0)
