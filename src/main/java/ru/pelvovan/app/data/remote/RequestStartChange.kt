/*
 * Body carrying the new start_date as a string; it is required.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RequestStartChange(@SerialName("start_date") val startDate: String)
