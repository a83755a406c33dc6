package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.data.remote.MediaPost

// Confirmation dialog shown before a shot is hidden from the client's app.
@Composable
private fun HideShotDialog(post: MediaPost, onConfirm: () -> Unit, onClose: () -> Unit) {
    // Dismissing the dialog does the same as "Отмена"; only "Убрать" calls onConfirm.
    PoolDialog(
        title = "Убрать снимок?",
        onDismiss = onClose,
        actions = {
            PoolButton("Отмена", onClose, PoolButtonVariant.Secondary)
            PoolButton("Убрать", onConfirm)
        },
    ) {
        // Personal shots stay only with the trainer, while group shots also stay with the other
        // parents.
        DialogText(
            if (post.personal) "Снимок исчезнет из вашего приложения. У тренера он останется."
            else "Снимок исчезнет из вашего приложения. У тренера и других родителей группы он останется.",
            color = neutral700,
        )
        // Hiding acts on the whole message, so the extra warning appears only when more than one
        // file would go with it.
        if (post.files.size > 1) {
            Spacer(Modifier.height(6.dp))
            // plural picks the Russian word form from the file count.
            DialogText(
                "Уберутся все ${plural(post.files.size, "файл", "файла", "файлов")} этого сообщения.",
                color = neutral700,
            )
        }
    }
}
