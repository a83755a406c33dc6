/*
 * Serializable wrapper that holds the list of staff members under the key items.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable data class StaffResponse(val items: List<StaffMember>)
