/*
 * Fetches staff members, returning an empty list whenever the request throws.
 */
package ru.pelvovan.app.data.remote

suspend fun staffAsync(service: ApiService): List<StaffMember> =
    runCatching { service.staff().items }.getOrElse { emptyList() }
