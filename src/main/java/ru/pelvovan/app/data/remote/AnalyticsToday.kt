/*
 * Models one day's analytics snapshot for serialization, nesting several section objects beside a
 * plain absence count.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a decoded payload that omits a field gets that default instead
 * of failing.
 */
@Serializable
data class AnalyticsToday(
    val day: String = "",
    val debt: AnalyticsDebt = AnalyticsDebt(),
    val statement: AnalyticsStatement = AnalyticsStatement(),
    val requests: AnalyticsRequests = AnalyticsRequests(),
    val absence: Int = 0,
    val certificates: AnalyticsCerts = AnalyticsCerts(),
    val register: AnalyticsRegister = AnalyticsRegister(),
)
