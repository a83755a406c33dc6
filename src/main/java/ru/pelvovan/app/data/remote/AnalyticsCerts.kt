/*
 * Analytics counts of pending and expiring certificates, each zero when the field is missing.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AnalyticsCerts(
    val pending: Int = 0,
    val expiring: Int = 0,
)
