/*
 * Reply to restoring an athlete, with an optional athlete string.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AthleteRestored(val athlete: String? = null)
