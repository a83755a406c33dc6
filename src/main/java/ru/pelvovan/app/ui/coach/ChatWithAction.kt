/*
 * When invoked, it first passes the entry and state holder to setChatWith, then calls openChatWith
 * with the entry's athlete id and name and the session's group name and id.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.RosterEntry
import ru.pelvovan.app.data.remote.Session

internal class ChatWithAction(
    private val entry: RosterEntry,
    private val viewModel: CoachViewModel,
    private val session: Session,
    private val state: MutableState<RosterEntry?>,
) : () -> Unit {
    override fun invoke() {
        setChatWith(state, entry)
        viewModel.openChatWith(entry.athleteId, entry.fullName, session.groupName, null, session.id)
    }
}
