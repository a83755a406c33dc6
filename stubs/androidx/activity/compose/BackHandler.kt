// Stands in for androidx.activity.compose.BackHandler (androidx.activity is not served). Compose's own
// androidx.compose.ui.backhandler.BackHandler (ui-backhandler-desktop) reaches this build only at run time
// (runtime scope), so until the pom lists it for compiling, this plain stand-in takes no back events.
package androidx.activity.compose

import androidx.compose.runtime.Composable

@Suppress("UNUSED_PARAMETER")
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
}
