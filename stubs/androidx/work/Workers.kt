// Stands in for androidx.work's workers (WorkManager is not served here): a worker is built by
// the stand-in WorkManager (WorkManager.kt) with the application context and run there.
package androidx.work

import android.content.Context
import java.util.UUID

/** What the worker is given besides the context: the id of the work request it runs. */
class WorkerParameters(val id: UUID)

abstract class ListenableWorker(context: Context, val workerParams: WorkerParameters) {
    val applicationContext: Context = context.applicationContext

    /** How a run ended: done, failed, or to be run again later with backoff. */
    sealed class Result {
        class Success : Result()
        class Failure : Result()
        class Retry : Result()

        companion object {
            @JvmStatic fun success(): Result = Success()
            @JvmStatic fun failure(): Result = Failure()
            @JvmStatic fun retry(): Result = Retry()
        }
    }
}

abstract class CoroutineWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {
    abstract suspend fun doWork(): Result
}
