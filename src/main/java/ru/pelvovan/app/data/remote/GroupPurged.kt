/*
 * Reply counting purged group members, zero by default.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class GroupPurged(val members: Int = 0)
