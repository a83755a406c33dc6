/*
 * Describes a serializable record of amounts, lesson counts and family entries; money fields go
 * through the MoneyNumber serializer and snake_case keys map to camelCase properties.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes as zero, false or an empty list instead
 * of failing.
 */
@Serializable
data class MoneyExpected(
    @Serializable(MoneyNumber::class) val price: Double = 0.0,
    @Serializable(MoneyNumber::class) val base: Double = 0.0,
    @Serializable(MoneyNumber::class) val first: Double = 0.0,
    @SerialName("family_index") val familyIndex: Int = 0,
    @SerialName("family_before") val familyBefore: List<String> = emptyList(),
    @SerialName("lessons_left") val lessonsLeft: Int = 0,
    @SerialName("lessons_total") val lessonsTotal: Int = 0,
    @Serializable(MoneyNumber::class) val discount: Double = 0.0,
    val fixed: Boolean = false,
)
