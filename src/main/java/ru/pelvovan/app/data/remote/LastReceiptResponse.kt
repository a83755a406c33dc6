/*
 * Wraps the latest receipt, null when the server omits it or sends null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class LastReceiptResponse(val receipt: ReceiptItem? = null)
