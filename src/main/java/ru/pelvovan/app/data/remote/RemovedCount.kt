/*
 * Number of removed entries, zero when the key is absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RemovedCount(val removed: Int = 0)
