/*
 * Shows the admin blog screen, which switches between a news part and an articles part under one
 * shared header and segment control. A PoolSettingsViewModel is built from the pool's api and its
 * state is collected. The chosen part's name is kept in saveable state, and changing the part
 * clears the view model's error. Only the articles part receives the state and view model, and
 * only it shows the toast.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.ScreenHeader

const val BLOG_TITLE = "Блог"

/**
 * Блог: два раздела в одном экране — «Новости» и «Статьи». Дизайн — [PoolSegment],
 * выбор раздела в [rememberSaveable] — переживает ротацию.
 */
@Composable
fun BlogScreen(onBack: () -> Unit, startPart: BlogPart = BlogPart.News) {
    val pool = LocalPool.current
    // The factory passes pool.api into the view model, and viewModel() reuses the existing
    // instance for this owner, so the factory runs only on first creation.
    val factory = viewModelFactory { initializer { PoolSettingsViewModel(pool.api) } }
    val vm: PoolSettingsViewModel = viewModel(factory = factory)
    val state by vm.state.collectAsStateWithLifecycle()
    // Keeps the entry's name rather than the entry, and restores it after rotation.
    var partKey by rememberSaveable { mutableStateOf(startPart.name) }
    // A saved name that matches no entry falls back to News.
    val part = BlogPart.entries.firstOrNull { it.name == partKey } ?: BlogPart.News
    // При смене раздела — чистим прошлую ошибку.
    LaunchedEffect(partKey) { vm.clearError() }

    // Заголовок и сегмент общие для обоих разделов — передаются в каждый раздел
    // как [header]-композабл.
    val header: @Composable () -> Unit = {
        ScreenHeader(BLOG_TITLE, "новости и статьи на сайте клуба", onBack)
        PoolSegment(BlogPart.entries, part, { it.title }, { partKey = it.name })
        Spacer(Modifier.height(14.dp))
    }
    Box(Modifier.fillMaxSize()) {
        when (part) {
            // News gets only the header and onBack, not this view model's state.
            BlogPart.News -> BlogNewsPart(header = header, onBack = onBack)
            BlogPart.Articles -> BlogArticlesPart(state, vm, header = header)
        }
        // Тост показываем только для раздела «Статьи».
        if (part == BlogPart.Articles) PoolToastHost(state.info, vm::clearMessage)
    }
}
