// Stands in for Android Compose's androidx.compose.ui.viewinterop.AndroidView (not in Compose for
// desktop): with an Android context in LocalContext it builds the view through factory, adds it
// to the host view group in LocalView if there is one, applies update, and removes it and calls
// onRelease when it leaves; it draws an empty box of the given modifier. Nothing here names an
// android.* type in a lambda, so the desktop (without android.*) runs it; HostedView.kt is only
// reached with an Android context.
package androidx.compose.ui.viewinterop

import android.content.Context
import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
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
