/*
 * Describes a decoded athlete card, with kotlinx.serialization mapping the JSON key sick_makeup
 * onto sickMakeup.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only athlete must be present in the input; absent fields fall back to empty lists, a default
 * Attendance, or null.
 */
@Serializable
data class AthleteCard(
    val athlete: CardAthlete,
    val groups: List<CardGroup> = emptyList(),
    val subscriptions: List<CardSubscription> = emptyList(),
    val certificates: List<Certificate> = emptyList(),
    val attendance: Attendance = Attendance(),
    val months: List<ClientMonth> = emptyList(),
    val parent: FamilyMember? = null,
    val family: List<FamilyMember> = emptyList(),
    @SerialName("sick_makeup") val sickMakeup: SickMakeup? = null,
)
