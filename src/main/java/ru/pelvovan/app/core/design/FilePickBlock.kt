package ru.pelvovan.app.core.design

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.rememberCameraCapture
import ru.pelvovan.app.rememberFilePicker
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_camera
import ru.pelvovan.app.resources.ic_file_text

/**
 * Блок выбора файла/фото. Два состояния:
 *  • нет файла → крупная кликабельная плашка [shootLabel] (камера), ниже кнопка [pickLabel] (выбор файла);
 *  • файл есть → карточка с именем и кнопками «Переснять» / «Другой файл».
 *
 * [busy]=true блокирует все действия.
 */
@Composable
fun FilePickBlock(
    file: PickedFile?,
    busy: Boolean,
    onPicked: (PickedFile) -> Unit,
    shootLabel: String = "Сфотографировать",
    pickLabel: String = "Выбрать файл",
) {
    // A null result, from a cancelled pick or capture, is dropped here and onPicked is not called.
    // Both launchers are remembered before the branch so they stay the same whichever state is
    // shown.
    val pickGallery = rememberFilePicker { f -> f?.let(onPicked) }
    val shootCamera = rememberCameraCapture { f -> f?.let(onPicked) }
    if (file == null) {
        // Нет файла: камера в приоритете, ниже — выбор файла.
        Box(
            modifier = Modifier.fillMaxWidth()
                .heightIn(min = 96.dp)
                .clip(RoundedCornerShape(poolCornerSmall))
                .background(neutral100)
                .clickable(enabled = !busy, onClick = shootCamera),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(painterResource(Res.drawable.ic_camera), null, modifier = Modifier.size(28.dp), tint = cyan700)
                Spacer(Modifier.height(6.dp))
                Text(shootLabel, color = ink, fontSize = 14.sp, lineHeight = 19.sp)
            }
        }
        // The same 6.dp gap used between the icon and the label above.
        Spacer(Modifier.height(6.dp))
        PoolButton(
            label = pickLabel, onClick = pickGallery,
            variant = PoolButtonVariant.Ghost, fullWidth = true, enabled = !busy,
        )
    } else {
        // Файл есть: карточка с именем + «Переснять» (камера) и «Другой файл».
        FlowRow(
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(poolCornerSmall))
                .background(neutral100)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the icon and the name whatever width the two buttons leave; where the
            // buttons don't fit beside the name, they go together on the next line.
            Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                Icon(painterResource(Res.drawable.ic_file_text), null, modifier = Modifier.size(28.dp), tint = cyan700)
                Spacer(Modifier.width(10.dp))
                Text(file.name, modifier = Modifier.weight(1f), color = ink, fontSize = 14.sp, lineHeight = 19.sp)
            }
            // These reuse the launchers from the empty state, so a new result replaces the shown
            // file through the same onPicked.
            Row {
                PoolButton(label = "Переснять", onClick = shootCamera, variant = PoolButtonVariant.Ghost, enabled = !busy)
                PoolButton(label = "Другой файл", onClick = pickGallery, variant = PoolButtonVariant.Ghost, enabled = !busy)
            }
        }
    }
}
