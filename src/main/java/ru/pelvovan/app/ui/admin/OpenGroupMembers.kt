/*
 * Fetches the members of an opened group and writes them, or a readable error, into the admin
 * state, dropping any response whose request number no longer matches membersRequest.
 */
package ru.pelvovan.app.ui.admin

import kotlinx.coroutines.flow.update
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.userMessage

internal suspend fun AdminViewModel.loadGroupMembers(request: Int, group: Group) {
    runCatching { api.groupMembers(group.id).items }
        .onSuccess { members ->
            // A newer group was opened meanwhile; drop this response.
            if (request != membersRequest) return
            _state.update { it.copy(groupMembers = members, groupMembersLoading = false) }
        }
        .onFailure { error ->
            if (request != membersRequest) return
            // Failure leaves groupMembers as it was, only clearing loading and recording the
            // error.
            _state.update {
                it.copy(
                    groupMembersLoading = false,
                    groupMembersFailed = true,
                    groupMembersError = error.userMessage(),
                )
            }
        }
}
