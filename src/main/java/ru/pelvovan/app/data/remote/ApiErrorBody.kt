package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Конверт ошибки `{"error": {"code", "message", "details"}}`. */
@Serializable
data class ApiErrorBody(val error: ApiErrorInfo? = null)
