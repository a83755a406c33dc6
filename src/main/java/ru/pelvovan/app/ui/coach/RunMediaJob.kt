/*
 * Uploads each file of a media job that has no id yet, then creates one media item from all
 * attachment ids. Each upload puts the updated job into the state's job map under its key, so
 * uploaded ids stay recorded.
 */
package ru.pelvovan.app.ui.coach

import kotlinx.coroutines.flow.update
import ru.pelvovan.app.data.remote.MediaCreateRequest
import ru.pelvovan.app.data.remote.createMedia
import ru.pelvovan.app.data.remote.uploadMediaFile
import ru.pelvovan.app.data.remote.userMessage

internal suspend fun CoachViewModel.runMediaJob(start: MediaJob) {
    var job = start
    runCatching {
        job.items.forEachIndexed { index, item ->
            if (item.id == null) {
                val uploaded = api.uploadMediaFile(item.file)
                // Copies the list so the earlier job value is not changed in place; only this
                // index gets the new id.
                job = job.copy(items = job.items.toMutableList().also {
                    it[index] = item.copy(id = uploaded.id)
                })
                _state.update { state -> state.copy(mediaJobs = state.mediaJobs + (job.key to job)) }
            }
        }
        val t = job.target
        api.createMedia(
            MediaCreateRequest(
                groupId = t.groupId,
                sessionId = t.sessionId,
                athleteId = t.athleteId,
                caption = job.text,
                attachmentIds = job.items.map { one -> requireNotNull(one.id) },
            ),
        )
    }.onSuccess { result ->
        _state.update {
            // Success drops the job from the map and reloads the media list from its start.
            it.copy(mediaJobs = it.mediaJobs - job.key, message = mediaSentToast(result.recipients, result.visibleUntil))
        }
        loadMedia(job.target.groupId, job.target.sessionId, reset = true)
    }.onFailure { error ->
        val why = error.userMessage()
        // Failure keeps the job in the map as Failed, with the ids it gained so far.
        val failed = job.copy(state = MediaJobState.Failed, error = why)
        _state.update {
            it.copy(mediaJobs = it.mediaJobs + (failed.key to failed), error = why)
        }
    }
}
