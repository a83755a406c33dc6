/*
 * Serializable body carrying one month string, encoded as a single JSON field.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MoneyMonthRequest(val month: String)
