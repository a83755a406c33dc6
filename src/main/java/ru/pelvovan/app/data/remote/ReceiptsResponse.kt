/*
 * Wraps the receipt list; items decodes as empty when absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ReceiptsResponse(val items: List<ReceiptItem> = emptyList())
