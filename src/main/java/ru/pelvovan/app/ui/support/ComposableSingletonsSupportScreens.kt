/*
 * Top-level composable lambdas for the support screens: content for lazy list items (loading
 * indicator, empty state, spacers), a paperclip icon and a dialog body text. Each is held in a
 * `val`, so callers share one lambda instance instead of building a new one on each recomposition.
 */
package ru.pelvovan.app.ui.support

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_paperclip

/**
 * The `LazyItemScope` receiver lets this value be passed directly as the content of a lazy list
 * `item`.
 */
internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
    Loading()
}

internal val noQuestionsItem: @Composable LazyItemScope.() -> Unit = {
    EmptyState(
        title = "Вопросов не было",
        text = "Здесь появятся семьи и сотрудники, написавшие в техподдержку из приложения или кабинета, и гости — с главной страницы сайта."
    )
}

/**
 * Adds 24 dp of empty space after the last list entry.
 */
internal val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(24.dp))
}

internal val secondaryLoadingItem: @Composable LazyItemScope.() -> Unit = {
    Loading()
}

internal val smallSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(4.dp))
}

/**
 * It has no receiver, so it fits any plain composable slot, such as icon-button content;
 * `contentDescription` gives screen readers a label.
 */
internal val attachPhotoIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(Res.drawable.ic_paperclip),
        contentDescription = "Приложить фото",
        modifier = Modifier.size(22.dp),
        tint = ink
    )
}

/**
 * The `ColumnScope` receiver matches dialog slots whose content is laid out in a column.
 */
internal val forwardToChatDialogText: @Composable ColumnScope.() -> Unit = {
    // The dialog body style of ui/client's DialogText.
    Text(
        text = "Вопрос уйдёт в переписку семьи с бассейном («Чаты» → «Клиенты»), клиенту ответим, что передали администратору, обращение станет «Отработано».",
        color = neutral700,
        fontSize = 14.5.sp,
        lineHeight = 20.sp
    )
}
