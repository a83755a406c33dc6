/*
 * Body that renames a pool direction with a required title.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class UpdatePoolDirectionRequest(
    val title: String,
)
