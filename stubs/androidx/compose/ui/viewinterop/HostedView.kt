// Part of the AndroidView stand-in (AndroidView.kt): the Android side, reached only with a context.
package androidx.compose.ui.viewinterop

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView

@Composable
internal fun <T : View> HostedView(context: Context, factory: (Context) -> T, onRelease: (T) -> Unit, update: (T) -> Unit) {
    val host = LocalView.current as? ViewGroup
    val view = remember(context) { factory(context) }
    SideEffect { update(view) }
    DisposableEffect(view, host) {
        // Unlike the real AndroidView, the host group, not Compose, sizes and places the view.
        host?.addView(view)
        onDispose {
            host?.removeView(view)
            onRelease(view)
        }
    }
}
