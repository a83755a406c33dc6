package ru.pelvovan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import ru.pelvovan.app.core.design.PoolToastHost

/** Куда ведёт найденное в поиске: раздел, тост, профиль или вкладка домашнего экрана. */
interface SearchGo {
    fun open(section: Section)
    val toast: (String) -> Unit
    fun profile()
    fun tab(index: Int)
}

/** [SearchGo] домашнего экрана роли; без домашнего экрана переходы ничего не делают. */
val LocalSearchGo = staticCompositionLocalOf<SearchGo> {
    object : SearchGo {
        override fun open(section: Section) {}
        override val toast: (String) -> Unit = {}
        override fun profile() {}
        override fun tab(index: Int) {}
    }
}

/**
 * Домашний экран роли отдаёт разделам [SearchGo]: [onOpen] открывает найденный раздел поверх плиток,
 * тосты показываются здесь же.
 */
@Composable
fun ProvideSearchGo(
    onOpen: (Section) -> Unit,
    onProfile: () -> Unit = {},
    onTab: (Int) -> Unit = {},
    content: @Composable () -> Unit,
) {
    var message by remember { mutableStateOf<String?>(null) }
    val toOpen by rememberUpdatedState(onOpen)
    val toProfile by rememberUpdatedState(onProfile)
    val toTab by rememberUpdatedState(onTab)
    val go = remember {
        object : SearchGo {
            override fun open(section: Section) { section.onOpen?.invoke(); toOpen(section) }
            override val toast: (String) -> Unit = { message = it }
            override fun profile() = toProfile()
            override fun tab(index: Int) = toTab(index)
        }
    }
    CompositionLocalProvider(LocalSearchGo provides go, content = content)
    PoolToastHost(message) { message = null }
}
