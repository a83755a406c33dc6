/*
 * Queues ShiftPrefetchWorker with WorkManager, either once now or every three hours, each run
 * requiring a network connection; the two use different unique names, so neither replaces the
 * other.
 */
@file:JvmName("ShiftPrefetchWorkerKt")

package ru.pelvovan.app.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/** Разовый прогрев кеша расписания. */
fun prefetchShiftNow(context: Context) {
    // REPLACE cancels any pending or running one-off prefetch under this name, so repeated calls
    // leave only one queued.
    WorkManager.getInstance(context).enqueueUniqueWork(
        "shift-prefetch-now",
        ExistingWorkPolicy.REPLACE,
        OneTimeWorkRequestBuilder<ShiftPrefetchWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build(),
    )
}

/** Периодический прогрев раз в 3 часа. */
fun keepShiftPrefetchScheduled(context: Context) {
    // KEEP leaves an existing schedule untouched, so repeated calls don't restart its three-hour
    // cycle.
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(
        "shift-prefetch",
        ExistingPeriodicWorkPolicy.KEEP,
        PeriodicWorkRequestBuilder<ShiftPrefetchWorker>(3, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build(),
    )
}
