// Stand-in for androidx.compose.ui.viewinterop.AndroidView (Android Compose UI): a desktop window
// has no Android views to host, so the view is not created and its place stays empty.
package androidx.compose.ui.viewinterop

import android.content.Context
import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun <T : View> AndroidView(
    @Suppress("UNUSED_PARAMETER") factory: (Context) -> T,
    modifier: Modifier = Modifier,
    @Suppress("UNUSED_PARAMETER") onRelease: (T) -> Unit = {},
) {
    Box(modifier)
}
