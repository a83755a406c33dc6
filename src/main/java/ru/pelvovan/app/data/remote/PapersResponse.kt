/*
 * Holds the serialized answer about which identity document an athlete needs and which documents
 * are uploaded, with lookups over `items` by their `kind` string.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Требуемый документ и загруженные документы спортсмена */
@Serializable
data class PapersResponse(
    @SerialName("athlete_id") val athleteId: String = "",
    val required: String = "birth_certificate", // passport | birth_certificate
    @SerialName("required_title") val requiredTitle: String = "Свидетельство о рождении",
    val has: Boolean = false,
    @SerialName("has_required") val hasRequired: Boolean = false,
    @SerialName("uploaded_kind") val uploadedKind: String? = null,
    @SerialName("uploaded_title") val uploadedTitle: String? = null,
    @SerialName("uploaded_at") val uploadedAt: String? = null,
    val items: List<PaperItem> = emptyList(),
) {
    /**
     * Takes the first item whose kind equals `uploadedKind`. Gives null when no item matches or
     * that item has no attachment.
     */
    fun getShownAttachmentId(): String? =
        items.firstOrNull { it.kind == uploadedKind }?.attachmentId
    /**
     * Items without an attachment are skipped, so a later item of the same kind with an attachment
     * can be returned.
     */
    fun copyOf(kind: String): PaperItem? = items.firstOrNull { it.kind == kind && it.attachmentId != null }
    fun titleOf(kind: String): String {
        // The required kind always uses `requiredTitle`. Otherwise the first item's non-blank
        // title is used, and then a fixed title in which any kind except "passport" reads as a
        // birth certificate.
        return if (kind == required) requiredTitle
        else items.firstOrNull { it.kind == kind }?.title?.takeIf { it.isNotBlank() }
            ?: if (kind == "passport") "Паспорт ребёнка" else "Свидетельство о рождении"
    }
    /** альтернативный документ: вместо паспорта — свидетельство, вместо свидетельства — паспорт (только для подростков) */
    fun altKind(teen: Boolean): String? = if (required == "passport") "birth_certificate"
    else if (teen) "passport" else null
}
