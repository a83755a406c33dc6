/*
 * Fetches expense categories, returning an empty list whenever the request throws.
 */
package ru.pelvovan.app.data.remote

suspend fun categoriesAsync(service: ApiService): List<ExpenseCategory> =
    runCatching { service.expenseCategories().items }.getOrElse { emptyList() }
