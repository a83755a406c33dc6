/*
 * Serializable public coach record: bio defaults to null and groups to 0 when the fields are
 * absent.
 */
package ru.pelvovan.app.ui.common

import kotlinx.serialization.Serializable

@Serializable
data class PublicCoach(val name: String, val bio: String? = null, val groups: Int = 0)
