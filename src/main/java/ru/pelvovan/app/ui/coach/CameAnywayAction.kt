/*
 * Zero-argument callback that, when invoked, passes its captured roster entry and shared state
 * holder to setCameAnyway.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.RosterEntry

internal class CameAnywayAction(
    private val entry: RosterEntry,
    private val state: MutableState<RosterEntry?>,
) : () -> Unit {
    override fun invoke() {
        setCameAnyway(state, entry)
    }
}
