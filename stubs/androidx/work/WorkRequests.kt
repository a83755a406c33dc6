// Stands in for androidx.work's requests (WorkManager is not served here): which worker to run,
// its constraints and, for periodic work, the interval.
package androidx.work

import java.util.UUID
import java.util.concurrent.TimeUnit

enum class NetworkType { NOT_REQUIRED, CONNECTED }

/** Recorded with the request; the stand-in runs the work without checking them. */
class Constraints private constructor(val requiredNetworkType: NetworkType) {
    class Builder {
        private var network = NetworkType.NOT_REQUIRED
        fun setRequiredNetworkType(type: NetworkType) = apply { network = type }
        fun build() = Constraints(network)
    }
}

/**
 * The real enum also has APPEND and APPEND_OR_REPLACE.
 */
enum class ExistingWorkPolicy { REPLACE, KEEP }

enum class ExistingPeriodicWorkPolicy { KEEP, CANCEL_AND_REENQUEUE }

abstract class WorkRequest(val workerClass: Class<out ListenableWorker>, val constraints: Constraints) {
    val id: UUID = UUID.randomUUID()
}

class OneTimeWorkRequest(workerClass: Class<out ListenableWorker>, constraints: Constraints) : WorkRequest(workerClass, constraints) {
    class Builder(private val workerClass: Class<out ListenableWorker>) {
        private var constraints = Constraints.Builder().build()
        fun setConstraints(value: Constraints) = apply { constraints = value }
        fun build() = OneTimeWorkRequest(workerClass, constraints)
    }
}

class PeriodicWorkRequest(
    workerClass: Class<out ListenableWorker>,
    constraints: Constraints,
    val intervalMillis: Long,
) : WorkRequest(workerClass, constraints) {
    class Builder(private val workerClass: Class<out ListenableWorker>, interval: Long, unit: TimeUnit) {
        /**
         * Kept as given, unlike the real builder, which raises intervals under fifteen minutes to
         * that minimum.
         */
        private val intervalMillis = unit.toMillis(interval)
        private var constraints = Constraints.Builder().build()
        fun setConstraints(value: Constraints) = apply { constraints = value }
        fun build() = PeriodicWorkRequest(workerClass, constraints, intervalMillis)
    }
}

inline fun <reified W : ListenableWorker> OneTimeWorkRequestBuilder() = OneTimeWorkRequest.Builder(W::class.java)

inline fun <reified W : ListenableWorker> PeriodicWorkRequestBuilder(interval: Long, unit: TimeUnit) =
    PeriodicWorkRequest.Builder(W::class.java, interval, unit)
