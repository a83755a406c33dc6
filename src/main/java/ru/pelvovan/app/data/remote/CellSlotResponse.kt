package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CellSlotResponse(
    val ok: Boolean = true,
    @SerialName("slot_id") val slotId: String? = null,
)
