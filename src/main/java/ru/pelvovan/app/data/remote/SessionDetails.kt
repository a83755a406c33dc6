/*
 * A session with its roster; the roster is empty when the key is absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SessionDetails(
    val session: Session,
    val roster: List<RosterEntry> = emptyList(),
)
