/*
 * Holds fixed pieces of admin lazy-list content as top-level composable lambdas with a
 * LazyItemScope receiver, so each can be passed directly as item content. Because they are
 * initialized once with the file, every list reuses the same lambda instances. The lambdas read no
 * shared state and need no call order.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.poolScreenPadding

val groupFillingHeaderLambda: @Composable LazyItemScope.() -> Unit = {
    Column(modifier = Modifier.padding(horizontal = poolScreenPadding, vertical = 0.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        SectionKicker(label = "Наполняемость групп")
    }
}

/**
 * Fixed 24 dp gap; the three spacer values render identically but remain separate instances.
 */
val spacerAfterGroupFillingLambda: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(24.dp))
}

val allDoneEmptyStateLambda: @Composable LazyItemScope.() -> Unit = {
    EmptyState(title = "Всё сделано", text = "Новое появится здесь — и придёт уведомлением.")
}

val recentlyDoneHeaderLambda: @Composable LazyItemScope.() -> Unit = {
    Column(modifier = Modifier.padding(horizontal = poolScreenPadding, vertical = 0.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        SectionKicker(label = "Разобрано сейчас")
    }
}

val loadingLambda: @Composable LazyItemScope.() -> Unit = {
    Loading()
}

/**
 * The hint suggests searching by part of a surname or number.
 */
val nothingFoundEmptyStateLambda: @Composable LazyItemScope.() -> Unit = {
    EmptyState(title = "Ничего не нашлось", text = "Попробуйте часть фамилии или номера")
}

val spacerAfterNothingFoundLambda: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(24.dp))
}

/**
 * The message says no highlighted rows remain and the filter can be removed.
 */
val allFormsFilledEmptyStateLambda: @Composable LazyItemScope.() -> Unit = {
    EmptyState(title = "Анкеты у всех заполнены", text = "Выделенных строк не осталось — фильтр можно снять")
}

val spacerAfterAllFormsFilledLambda: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(24.dp))
}
