/*
 * Request body carrying the login phone, which is required.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class LoginPhoneRequest(val phone: String)
