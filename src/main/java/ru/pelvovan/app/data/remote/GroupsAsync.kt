/*
 * Fetches groups, returning an empty list whenever the request throws.
 */
package ru.pelvovan.app.data.remote

suspend fun groupsAsync(service: ApiService): List<Group> =
    runCatching { service.groups().items }.getOrElse { emptyList() }
