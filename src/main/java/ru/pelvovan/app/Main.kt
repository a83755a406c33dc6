/*
 * Desktop entry point: builds one `PoolContainer` on a session file in the data directory and
 * shows `PoolApp` in a 420×860 window. `androidHost` stays null here, so the platform helpers take
 * their desktop branches.
 */
package ru.pelvovan.app

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import java.io.File

/** Старт: то же, что делает активити на телефоне — контейнер, [LocalPool] и [PoolApp] в окне. */
fun main() {
    val dir = File(System.getProperty("pool.data.dir") ?: (System.getProperty("user.home") + "/.pool"))
    // The container is created once, before `application`, so window recompositions reuse it.
    val pool = PoolContainer(File(dir, "session.preferences_pb").path)
    application {
        Window(::exitApplication, rememberWindowState(width = 420.dp, height = 860.dp), title = "Бриз") {
            CompositionLocalProvider(LocalPool provides pool, LocalViewModelStoreOwner provides pool) {
                PoolApp()
            }
        }
    }
}
