package ru.pelvovan.app.data.remote

/** Финансовый отчёт за период; ошибки не перехватываются. */
internal suspend fun ApiService.reportAsync(from: String, to: String): FinanceReport =
    financeReport(from, to)
