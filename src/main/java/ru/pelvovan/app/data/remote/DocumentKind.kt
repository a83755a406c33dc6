/*
 * Document type given as a key with a display title; both are required.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class DocumentKind(val key: String, val title: String)
