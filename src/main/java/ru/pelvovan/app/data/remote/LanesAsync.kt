/*
 * Fetches the whole lanes response, not just its items, returning null whenever the request
 * throws.
 */
package ru.pelvovan.app.data.remote

suspend fun lanesAsync(service: ApiService): LanesResponse? = runCatching { service.lanes() }.getOrNull()
