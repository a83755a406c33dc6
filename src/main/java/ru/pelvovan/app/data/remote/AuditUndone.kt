package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AuditUndone(
    val ok: Boolean = true,
)
