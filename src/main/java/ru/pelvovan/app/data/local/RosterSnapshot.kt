/*
 * Serializable roster of one session, stamped with when it was saved.
 */
package ru.pelvovan.app.data.local

import kotlinx.serialization.Serializable
import ru.pelvovan.app.data.remote.SessionDetails

@Serializable
data class RosterSnapshot(val savedAt: String, val details: SessionDetails)
