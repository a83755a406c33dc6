package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.poolViewModel
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.NewsItem
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_plus

private const val BOLD_BLOCKED = "Жирным это не сделать: мешают звёздочки рядом. Выделите текст без них"
private const val BOLD_SAMPLE = "жирный текст"
private const val MAX_BODY = 20000
private const val MAX_IMAGES = 15

// Любой символ, кроме пробельного (включая неразрывные и прочие юникодные пробелы).
private const val NOT_SPACE = "[^\\s\\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]"
private const val THUMB_PX = 320

// **жирный** в пределах одной строки, без пробелов сразу внутри звёздочек.
internal val NEWS_BOLD = Regex("\\*\\*(?=$NOT_SPACE)([^\\n]*?$NOT_SPACE)\\*\\*")
/**
 * Only JPEG and PNG are in the set. Other image types are not listed.
 */
internal val NEWS_MIMES = setOf("image/jpeg", "image/png")

/** Управление блогом: список новостей с диалогами удаления и снятия с сайта.
 *
 *  Пока открыт черновик, вместо списка показывается редактор.
 *
 *  @param header шапка раздела над кнопкой «Новость».
 *  @param onBack системная стрелка «Назад» в списке.
 */
@Composable
fun BlogNewsPart(
    header: @Composable () -> Unit,
    onBack: () -> Unit,
) {
    val model = poolViewModel { NewsViewModel(it.api) }
    val state by model.state.collectAsStateWithLifecycle()
    var deleting by remember { mutableStateOf<NewsItem?>(null) }
    var unpublishing by remember { mutableStateOf<NewsItem?>(null) }

    // Редактор — экран поверх списка; стрелку «Назад» раздела в это время не ставим.
    val editor = state.editor
    if (editor != null) {
        // The toast host comes after the editor in the Box, so messages draw on top of it.
        Box(Modifier.fillMaxSize()) {
            NewsEditorScreen(editor, state, model)
            PoolToastHost(state.message, model::clearMessage)
        }
        // The early return skips the back handler, both dialogs and the list while a draft is
        // open. The two remember states above it still run, so a pending dialog choice survives
        // the editor.
        return
    }

    // Registered only while no draft is open, so the editor, not this section, gets the system
    // back press then.
    PoolBackHandler(onBack = onBack)

    // The dialog stays up while deleting is non-null. Confirm clears it before calling the model,
    // so it closes at once whatever the delete does.
    deleting?.let { item ->
        PoolDialog(
            title = "Удалить новость?",
            onDismiss = { deleting = null },
            buttons = {
                PoolButton(
                    text = "Оставить",
                    onClick = { deleting = null },
                )
                PoolButton(
                    text = if (item.published) "Удалить навсегда" else "Удалить",
                    onClick = {
                        deleting = null
                        model.delete(item)
                    },
                )
            },
        ) {
            Text(
                text = if (item.published) {
                    "«${item.title}» пропадёт с сайта и удалится насовсем."
                } else {
                    "Черновик «${item.title}» удалится насовсем."
                },
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }

    // Same pattern as delete: unpublishing is cleared first, then model.unpublish runs.
    unpublishing?.let { item ->
        PoolDialog(
            title = "Снять с сайта?",
            onDismiss = { unpublishing = null },
            buttons = {
                PoolButton(
                    text = "Оставить",
                    onClick = { unpublishing = null },
                )
                PoolButton(
                    text = "Снять",
                    onClick = {
                        unpublishing = null
                        model.unpublish(item)
                    },
                )
            },
        ) {
            Text(
                text = "«${item.title}» пропадёт с сайта и ляжет в черновики — текст и" +
                    " фото останутся. Опубликовать снова можно в любой момент.",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }

    Box(Modifier.fillMaxSize()) {
        // Индикатор обновления — только когда список уже есть; первую загрузку показывает заглушка.
        PoolRefreshBox(
            refreshing = state.loading && state.items.isNotEmpty(),
            onRefresh = model::refresh,
        ) { LazyColumn(Modifier.fillMaxWidth()) {
            // The header and the "Новость" button are always the first item, so a draft can be
            // started even during loading, error or empty states.
            item {
                Column(
                    Modifier.padding(horizontal = poolScreenPadding),
                ) {
                    header()
                    PoolButton(
                        text = "Новость",
                        icon = Res.drawable.ic_plus,
                        onClick = model::createNews,
                    )
                    Spacer(Modifier.height(8.dp))
                }
            }

            when {
                // Order matters: loading wins over error, and each placeholder shows only while
                // the list is empty. Once items exist, a failed or running refresh keeps the list
                // on screen.
                state.loading && state.items.isEmpty() -> item { LoadingPlaceholder() }
                state.error != null && state.items.isEmpty() -> item { ErrorContent(model, state) }
                state.items.isEmpty() -> item { EmptyPlaceholder() }
            }

            // Ключ по id, а не по позиции.
            items(state.items, key = { it.id }) { item ->
                BlogNewsRow(
                    item = item,
                    onEdit = { model.edit(item) },
                    onOpen = { model.edit(item) },
                    onPublish = { model.publish(item) },
                    onUnpublish = { unpublishing = item },
                    onRestore = { model.restore(item) },
                    onDelete = { deleting = item },
                )
            }

            item { FooterPlaceholder() }
        } }

        // Placed after the refresh box so toasts draw over the list.
        PoolToastHost(message = state.message, onShown = model::clearMessage)
    }
}
