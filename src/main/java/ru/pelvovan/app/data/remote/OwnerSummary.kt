/*
 * Groups people, money, lessons, docs and coach-load data into one serializable summary.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts JSON that leaves keys out and fills those
 * parts with empty values.
 */
@Serializable
data class OwnerSummary(
    val people: OwnerPeople = OwnerPeople(),
    val money: OwnerMoney = OwnerMoney(),
    val lessons: OwnerLessons = OwnerLessons(),
    val docs: OwnerDocs = OwnerDocs(),
    val coaches: List<CoachLoad> = emptyList(),
)
