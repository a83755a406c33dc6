package ru.pelvovan.app.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import ru.pelvovan.app.VideoPlayer
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.cyan
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolCornerSmall

@Composable
private fun MediaVideoDialog(
    playback: MediaPlayback,
    saving: Boolean,
    onSave: () -> Unit,
    onFailed: () -> Unit,
    onOpenExternally: (() -> Unit)?,
    onClose: () -> Unit,
) {
    // While saving, the Save button is disabled and relabelled so a second tap cannot start
    // another save. Close stays enabled.
    PoolDialog(
        title = "Видео от тренера",
        onDismiss = onClose,
        actions = {
            PoolButton(
                if (saving) "Сохраняю…" else "Сохранить",
                onSave,
                PoolButtonVariant.Secondary,
                enabled = !saving,
            )
            PoolButton("Закрыть", onClose, PoolButtonVariant.Secondary)
        },
    ) {
        // Copied into a local val so the else branch can use it as non-null.
        val source = playback.source
        // The order matters: failure is checked first, so the error text replaces the player even
        // when a source is already set. A null source only means "still opening" while playback
        // has not failed.
        when {
            // Воспроизведение не удалось: вместо спиннера — текст и,
            // если можно, кнопка открытия в другом приложении.
            playback.failed -> {
                DialogText(
                    "Ролик не воспроизвёлся: телефон не взял этот формат или связь оборвалась.",
                    color = neutral700,
                )
                // With no external handler, only the error text is shown.
                if (onOpenExternally != null) {
                    Spacer(Modifier.height(10.dp))
                    PoolButton(
                        "Открыть другим приложением",
                        onOpenExternally,
                        PoolButtonVariant.Secondary,
                        wide = true,
                    )
                }
            }
            source == null -> Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), color = cyan, strokeWidth = 2.dp)
                Spacer(Modifier.width(10.dp))
                DialogText("Открываю…", color = neutral700)
            }
            else -> VideoPlayer(
                source = source,
                onPlaybackFailed = onFailed,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .clip(RoundedCornerShape(poolCornerSmall))
                    .background(ink),
            )
        }
    }
}
