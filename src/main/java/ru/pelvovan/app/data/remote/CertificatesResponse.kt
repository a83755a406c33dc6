/*
 * Wrapper for certificates, with items empty when the key is missing.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CertificatesResponse(val items: List<Certificate> = emptyList())
