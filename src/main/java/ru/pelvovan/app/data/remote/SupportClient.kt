/*
 * Serializable support-client record whose fields default to null or an empty kid list, with a
 * helper that joins the kids' names into one line.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SupportClient(
    val name: String? = null,
    val phone: String? = null,
    val role: String? = null,
    val kids: List<SupportKid> = emptyList(),
    val guest: Boolean? = null,
    val contact: String? = null,
    val forwardable: Boolean? = null,
    @SerialName("known_client") val knownClient: SupportKnownClient? = null,
) {
    fun getKidsLine(): String? {
        // Names are trimmed before the blank filter, so [" Ann ", "  ", "Bo"] gives "Ann, Bo".
        val joined = kids.map { it.name.trim() }.filter { it.isNotBlank() }.joinToString(", ")
        // No kids, or only blank names, returns null instead of an empty string.
        return joined.ifBlank { null }
    }
}
