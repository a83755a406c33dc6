/*
 * Keeps the support chat's fixed UI pieces as composable lambdas held in one object, so each is
 * built once and the same instance is reused wherever it is passed. The two LazyItemScope lambdas
 * match the content type of a lazy list item; the icon and the progress indicator take no receiver
 * and fit any plain composable slot.
 */
package ru.pelvovan.app.ui.common

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.jetbrains.compose.resources.painterResource

import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.paper
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_paperclip

/** Shared composable pieces of the support chat screen. */
internal object OwnSupportScreenSingletons {
    val emptyConversation: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            "Переписки ещё не было",
            "Напишите — сообщение увидит техподдержка, ответ придёт уведомлением."
        )
    }

    val smallSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(4.dp))
    }

    /**
     * Tinted with ink at 22 dp; the text argument is its content description for accessibility
     * services.
     */
    val attachFileIcon: @Composable () -> Unit = {
        Icon(
            painterResource(
                Res.drawable.ic_paperclip
            ), "Приложить файл",
            Modifier.size(22.dp),
            ink
        )
    }

    val progressIndicator: @Composable () -> Unit = {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = paper,
            strokeWidth = 2.dp
        )
    }
}
