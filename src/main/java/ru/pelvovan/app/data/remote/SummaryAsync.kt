/*
 * Fetches the owner summary with no fallback, so any exception reaches the caller.
 */
package ru.pelvovan.app.data.remote

suspend fun summaryAsync(service: ApiService): OwnerSummary = service.ownerSummary()
