package ru.pelvovan.app.core.design

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// «Убрать у себя» скрывает переписку только у текущего пользователя.
const val CHAT_CLEAR_ACTION = "Убрать у себя"
/**
 * Appended after the body sentence in ChatClearDialog, so it must stay complete sentences.
 */
const val CHAT_CLEAR_WARN =
    "Уберётся только у вас: переписка у собеседника останется. " +
        "Вернуть её себе нельзя."

/** Итог скрытия для показа пользователю.
 *  0 = переписка уже была скрыта и ничего не убрали — об этом тоже сообщаем. */
fun clearedWords(hidden: Int): String =
    if (hidden > 0) "Скрыто ${plural(hidden, "сообщение", "сообщения", "сообщений")} — только у вас"
    else "Скрывать было нечего: эта переписка у вас уже скрыта"

/**
 * Cancel reuses onDismiss, the same callback as dismissing the dialog. A non-null writing replaces
 * both canWrite texts; after adds a third paragraph only when non-null.
 */
@Composable
fun ChatClearDialog(
    what: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    after: String? = null,
    canWrite: Boolean = true,
    writing: String? = null,
) {
    PoolDialog(
        title = "Убрать переписку у себя?",
        onDismiss = onDismiss,
        confirm = {
            PoolButton("Отмена", onDismiss, PoolButtonVariant.Secondary)
            PoolButton("Убрать у себя", onConfirm, destructive = true)
        },
    ) {
        // what is inserted right after «Все сообщения», so it must read as the continuation of
        // that phrase.
        Text(
            "Все сообщения $what пропадут с вашего экрана. " + CHAT_CLEAR_WARN,
            color = neutral700, fontSize = 14.sp, lineHeight = 19.sp,
        )
        Spacer(Modifier.height(8.dp))
        // Пояснение зависит от того, можно ли писать сюда дальше;
        // явный текст writing имеет приоритет.
        Text(
            writing ?: if (canWrite)
                "Писать сюда можно и дальше: новые сообщения увидите оба."
            else
                "Писать сюда сейчас всё равно нельзя, и уборка тут ни при чём: " +
                    "ребёнка нет в этой группе или у группы нет тренера. " +
                    "Появится тренер — переписка снова откроется, и новое вы увидите.",
            color = neutral700, fontSize = 14.sp, lineHeight = 19.sp,
        )
        // Необязательное пояснение о том, что будет после скрытия.
        if (after != null) {
            // The spacer sits inside the check, so no empty gap is left when after is null.
            Spacer(Modifier.height(8.dp))
            Text(after, color = neutral700, fontSize = 14.sp, lineHeight = 19.sp)
        }
    }
}
