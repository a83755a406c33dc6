package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Результат разбора посещения или справки. Все поля необязательны:
 * отсутствующие в ответе получают значения по умолчанию.
 */
@Serializable
data class ReviewResult(
    val ok: Boolean = true,
    val outcome: String? = null,
    @SerialName("makeup_granted") val makeupGranted: Int = 0,
    @SerialName("expires_on") val expiresOn: String? = null,
    val recalc: RecalcDone? = null,
    val confirmed: Boolean = false,
    @SerialName("nothing_reason") val nothingReason: String? = null,
    @SerialName("fell_back") val fellBack: FellBack? = null,
    @SerialName("lessons_repaired") val lessonsRepaired: Int = 0,
    @SerialName("recalc_canceled") val recalcCanceled: RecalcMoney? = null,
    @SerialName("recalc_kept") val recalcKept: RecalcMoney? = null,
    @SerialName("recalc_manual") val recalcManual: RecalcManual? = null,
    // Changes broken down per sick receipt.
    @SerialName("recalc_receipts") val recalcReceipts: List<SickReceiptChange>? = null,
)
