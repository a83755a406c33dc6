/*
 * A single message text, empty by default.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ReopenMessage(val text: String = "")
