// Stands in for Android Compose's androidx.compose.ui.viewinterop.AndroidView (not in Compose for
// desktop): with an Android context in LocalContext it builds the view through factory, applies
// update and calls onRelease when it leaves; it draws an empty box of the given modifier.
// No lambda here names an android.* type, so the desktop (without android.*) can run it.
package androidx.compose.ui.viewinterop

import android.content.Context
import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

private val Ignore: (Any?) -> Unit = {}

@Composable
fun <T : View> AndroidView(
    factory: (Context) -> T,
    modifier: Modifier = Modifier,
    onRelease: (T) -> Unit = Ignore,
    update: (T) -> Unit = Ignore,
) {
    val context = LocalContext.current
    if (context != null) HostedView(context, factory, onRelease, update)
    Box(modifier)
}

@Composable
private fun <T> HostedView(context: Context, factory: (Context) -> T, onRelease: (T) -> Unit, update: (T) -> Unit) {
    val view = remember(context) { factory(context) }
    SideEffect { update(view) }
    DisposableEffect(view) { onDispose { onRelease(view) } }
}
