// Stands in for Android Compose's androidx.compose.ui.platform.LocalView (not in Compose for
// desktop): the Android view that hosts the composition; the AndroidView stand-in adds its views
// to it. Null where there is none (the desktop window).
package androidx.compose.ui.platform

import android.view.View
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val LocalView: ProvidableCompositionLocal<View?> = staticCompositionLocalOf { null }
