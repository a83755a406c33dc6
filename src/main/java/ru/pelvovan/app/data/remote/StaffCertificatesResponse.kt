/*
 * Staff certificate list, empty when items is absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class StaffCertificatesResponse(val items: List<StaffCertificate> = emptyList())
