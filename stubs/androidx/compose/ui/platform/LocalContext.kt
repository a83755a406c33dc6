// Stands in for Android Compose's androidx.compose.ui.platform.LocalContext (not in Compose for
// desktop): the Android context of the composition; null where there is none (the desktop window).
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

// Typed without android.* so that the desktop, which has no android.* classes, can load it.
private val noContext: () -> Nothing? = { null }

val LocalContext: ProvidableCompositionLocal<Context?> = staticCompositionLocalOf(noContext)
