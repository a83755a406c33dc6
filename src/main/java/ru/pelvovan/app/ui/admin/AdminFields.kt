package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.paper

/** Подпись над полем или группой кнопок выбора. */
@Composable
fun FieldLabel(text: String) =
    Text(text, color = neutral700, fontSize = 13.sp, lineHeight = 17.sp, modifier = Modifier.padding(bottom = 6.dp))

/** Строка-пояснение больничного: о чём справка и сколько пропущено. */
@Composable
fun SickNote(text: String) = Text(text, color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 19.sp)

/** Плашка-сообщение внутри диалога больничного. */
@Composable
fun SickPlate(text: String) = Text(
    text, color = ink, fontSize = 13.5.sp, lineHeight = 18.sp,
    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(paper).padding(10.dp),
)

/** Поле суммы: текст, заглушка, одна строка, только чтение, ошибка, клавиатура. */
@Composable
fun SumField(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    singleLine: Boolean,
    readOnly: Boolean,
    isError: Boolean,
    modifier: Modifier,
    keyboardType: KeyboardType,
) = OutlinedTextField(
    value, onChange, modifier, readOnly = readOnly, singleLine = singleLine, isError = isError,
    placeholder = { Text(placeholder) }, keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
)
