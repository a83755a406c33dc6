package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import ru.pelvovan.app.ui.auth.ForgotPasswordRequest
import ru.pelvovan.app.ui.auth.ForgotPasswordResponse

/**
 * Paths are relative, so the client must supply the base URL and serialization for setBody.
 */
class ApiService(internal val client: HttpClient) {

    suspend fun login(body: LoginRequest): TokensResponse =
        client.post("auth/login") { setBody(body) }.body()

    /**
     * Returns the raw response; callers must check its status themselves.
     */
    suspend fun changePassword(body: ChangePasswordRequest): HttpResponse =
        client.post("auth/password") { setBody(body) }

    suspend fun switchRole(role: String): SwitchRoleResponse =
        client.post("auth/role") { setBody(SwitchRoleRequest(role)) }.body()

    suspend fun logout(refreshToken: String): HttpResponse =
        client.post("auth/logout") { setBody(RefreshRequest(refreshToken)) }

    suspend fun forgotPassword(body: ForgotPasswordRequest): ForgotPasswordResponse =
        client.post("auth/password-forgot") { setBody(body) }.body()

    suspend fun refresh(body: RefreshRequest): TokensResponse = client.post("auth/refresh") { setBody(body) }.body()

    suspend fun me(): Me = client.get("auth/me").body()

    suspend fun deletionPreview(): AccountDeletionView = client.get("me/deletion").body()

    suspend fun registerDevice(body: DeviceRequest) = client.post("notifications/devices") { setBody(body) }
}
