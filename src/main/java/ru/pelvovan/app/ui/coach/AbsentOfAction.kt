/*
 * Zero-argument callback that, when invoked, passes its captured roster entry and shared state
 * holder to setAbsentOf.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.RosterEntry

internal class AbsentOfAction(
    private val entry: RosterEntry,
    private val state: MutableState<RosterEntry?>,
) : () -> Unit {
    override fun invoke() {
        setAbsentOf(state, entry)
    }
}
