/*
 * Reply giving how many items were hidden, zero by default.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class HiddenResponse(val hidden: Int = 0)
