package ru.pelvovan.app.data.remote

/** Расходы за период — пусто при ошибке. */
internal suspend fun ApiService.expensesAsync(from: String, to: String): List<ExpenseItem> =
    runCatching { financeExpenses(from, to).items }.getOrElse { emptyList() }
