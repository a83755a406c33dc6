/*
 * Login body; phone and password are both required.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(val phone: String, val password: String)
