/*
 * Photo consent rows for a group, empty when absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class GroupPhotoConsent(
    val items: List<PhotoConsentRow> = emptyList(),
)
