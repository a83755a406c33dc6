package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Receipt row decoded with kotlinx.serialization. athleteId is the only property without a
 * default, so input lacking "athlete_id" fails to decode, while any other absent key falls back to
 * its default (null, "", 0.0 or false). Money values stay strings, except paid, which is decoded
 * through MoneyNumber into a Double.
 */
@Serializable
data class MoneyReceipt(
    /** Id операции. */
    val id: String? = null,
    /** Фактически внесённая сумма (₽). */
    val amount: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    /** Id подтверждения (получателя чека). */
    @SerialName("attachment_id") val attachmentId: String? = null,
    /** Когда последний раз печатали квитанцию. `null` = ещё не печатали. */
    @SerialName("printed_at") val printedAt: String? = null,

    // ── Спортсмен ──
    @SerialName("athlete_id") val athleteId: String,
    @SerialName("athlete_name") val athleteName: String = "",
    @SerialName("athlete_middle_name") val athleteMiddleName: String? = null,
    @SerialName("account_no") val accountNo: Int? = null,
    /** Принимающий (contact_name). */
    @SerialName("contact_name") val contactName: String? = null,
    /** Название текущей группы. */
    @SerialName("group_name") val groupName: String? = null,

    /** «Оплачено» по прайсу текущей группы на дату операции. */
    @Serializable(with = MoneyNumber::class)
    val paid: Double = 0.0,

    /** «Остаток (долг)». */
    val debt: String? = null,

    val expected: MoneyExpected? = null,

    // ── Сигналы «прайс изменился» / «группа не активна на дату» ──
    /** Прайс изменился: строка «оплачено» может не совпадать с текущим расчётом. */
    val stale: Boolean = false,
    /** Группа ещё не начата на дату операции. */
    @SerialName("before_start") val beforeStart: Boolean = false,
    /** Дата, с которой спортсмен начнёт платить. */
    @SerialName("starts_on") val startsOn: String? = null,

    /** Разбивка начислений/оплат спортсмена; null, если начислений нет. */
    val breakdown: MoneyReceiptBreakdown? = null,
)
