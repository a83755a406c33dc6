/*
 * Carries pending and answered absence counts; fields missing from input decode as zero.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CoachAbsenceCounts(
    val pending: Int = 0,
    val answered: Int = 0,
)
