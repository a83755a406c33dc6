// Stands in for androidx.work.WorkManager (not served here): unique work really runs in this
// process on a background coroutine: a one-off request once, a periodic one now and then every
// interval; retry runs it again after a doubling backoff. Nothing survives the process.
package androidx.work

import android.content.Context
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

/** The state of a unique work, as the real WorkInfo names it. */
class WorkInfo(val state: State) {
    enum class State { ENQUEUED, RUNNING, SUCCEEDED, FAILED, CANCELLED }
}

class WorkManager private constructor(private val context: Context) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val jobs = HashMap<String, Job>()
    private val states = HashMap<String, WorkInfo.State>()

    fun enqueueUniqueWork(name: String, policy: ExistingWorkPolicy, request: OneTimeWorkRequest) =
        enqueue(name, policy == ExistingWorkPolicy.KEEP, request, null)

    fun enqueueUniquePeriodicWork(name: String, policy: ExistingPeriodicWorkPolicy, request: PeriodicWorkRequest) =
        enqueue(name, policy == ExistingPeriodicWorkPolicy.KEEP, request, request.intervalMillis)

    fun getWorkInfosForUniqueWork(name: String): Future<List<WorkInfo>> =
        CompletableFuture.completedFuture(synchronized(this) { listOfNotNull(states[name]?.let(::WorkInfo)) })

    @Synchronized
    private fun enqueue(name: String, keep: Boolean, request: WorkRequest, intervalMillis: Long?) {
        if (keep && jobs[name]?.isActive == true) return
        jobs[name]?.cancel()
        states[name] = WorkInfo.State.ENQUEUED
        jobs[name] = scope.launch {
            var backoff = BACKOFF_MILLIS
            while (true) {
                set(name, WorkInfo.State.RUNNING)
                // Only CoroutineWorker subclasses can run here; the real WorkManager also runs
                // Worker and other ListenableWorker types.
                val worker = request.workerClass
                    .getConstructor(Context::class.java, WorkerParameters::class.java)
                    .newInstance(context, WorkerParameters(request.id)) as CoroutineWorker
                val result = try {
                    worker.doWork()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    ListenableWorker.Result.failure()
                }
                when {
                    result is ListenableWorker.Result.Retry -> {
                        set(name, WorkInfo.State.ENQUEUED)
                        delay(backoff)
                        // Doubles without a ceiling, unlike the real WorkManager, which caps the
                        // backoff at five hours.
                        backoff *= 2
                    }
                    intervalMillis != null -> {
                        set(name, WorkInfo.State.ENQUEUED)
                        backoff = BACKOFF_MILLIS
                        delay(intervalMillis)
                    }
                    else -> {
                        set(name, if (result is ListenableWorker.Result.Success) WorkInfo.State.SUCCEEDED else WorkInfo.State.FAILED)
                        break
                    }
                }
            }
        }
    }

    /** A replaced run that ends late leaves the state of the run that replaced it alone. */
    private suspend fun set(name: String, state: WorkInfo.State) {
        val job = kotlin.coroutines.coroutineContext.job
        synchronized(this) { if (jobs[name] === job) states[name] = state }
    }

    companion object {
        private const val BACKOFF_MILLIS = 30_000L
        private val instances = HashMap<Context, WorkManager>()

        @JvmStatic
        fun getInstance(context: Context): WorkManager = synchronized(instances) {
            instances.getOrPut(context.applicationContext) { WorkManager(context.applicationContext) }
        }
    }
}
