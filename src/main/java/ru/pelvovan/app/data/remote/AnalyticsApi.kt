/*
 * Adds analytics requests to ApiService as suspend extensions. Each one sends a GET through the
 * service's Ktor client and deserializes the response body into its own result type.
 */
package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.url

suspend fun ApiService.analyticsToday(): AnalyticsToday =
    client.get { url("analytics/today") }.body()

/**
 * The days query parameter is always sent. It is 30 when the caller passes nothing.
 */
suspend fun ApiService.analyticsUsage(days: Int = 30): AnalyticsUsage =
    client.get { url("analytics/usage"); parameter("days", days) }.body()

/**
 * When month is null, this function and the three after it send no month parameter at all, rather
 * than an empty one.
 */
suspend fun ApiService.analyticsMoney(month: String?): AnalyticsMoney =
    client.get { url("analytics/money"); month?.let { parameter("month", it) } }.body()

suspend fun ApiService.analyticsClub(month: String?): AnalyticsClub =
    client.get { url("analytics/club"); month?.let { parameter("month", it) } }.body()

suspend fun ApiService.analyticsMix(month: String?): AnalyticsMix =
    client.get { url("analytics/mix"); month?.let { parameter("month", it) } }.body()

suspend fun ApiService.analyticsCoaches(month: String?): AnalyticsCoaches =
    client.get { url("analytics/coaches"); month?.let { parameter("month", it) } }.body()
