package ru.pelvovan.app.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import ru.pelvovan.app.App

/**
 * Освежает кеш расписания в фоне, если вошёл тренер.
 * Контейнер берётся из App; без него работа просто завершается.
 */
class ShiftPrefetchWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // A missing container or a non-coach role returns success, so WorkManager never retries
        // those runs.
        val pool = (applicationContext as? App)?.container ?: return Result.success()
        if (pool.session.role() != "coach") return Result.success()
        // Отметки, ждавшие связи, уходят вместе с прогревом.
        pool.marks.drain()
        // A failed refresh returns retry, so WorkManager runs it again later with backoff.
        return if (pool.shifts.refresh()) Result.success() else Result.retry()
    }
}
