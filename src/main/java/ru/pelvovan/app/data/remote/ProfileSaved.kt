/*
 * Reply to a profile save; released is null when the server omits it.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ProfileSaved(val released: String? = null)
