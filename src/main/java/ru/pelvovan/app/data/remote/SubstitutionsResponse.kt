/*
 * Substitution list, empty when items is absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SubstitutionsResponse(val items: List<Substitution> = emptyList())
