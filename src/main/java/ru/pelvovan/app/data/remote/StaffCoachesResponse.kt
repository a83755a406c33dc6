/*
 * Coach list reply, empty when items is absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class StaffCoachesResponse(val items: List<StaffCoach> = emptyList())
