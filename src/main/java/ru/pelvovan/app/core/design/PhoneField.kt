package ru.pelvovan.app.core.design

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

/**
 * Поле ввода телефона: пользователь вводит 10 цифр, маска показывает их как
 * `+7-XXX-XXX-XX-XX`. Значение — сырые цифры (без кода страны); для сервера
 * номер собирает [phoneForServer] = "7" + цифры.
 */
@Composable
fun PhoneField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String = "Телефон",
    supportingText: String? = null,
    enabled: Boolean = true,
) {
    // Every edit is reduced to bare digits, so value holds at most ten, as PhoneMask expects.
    PoolField(
        value = value,
        onValueChange = { onValueChange(phoneDigits(it)) },
        label = label,
        modifier = modifier,
        keyboardType = KeyboardType.Phone,
        singleLine = true,
        enabled = enabled,
        supportingText = supportingText,
        visualTransformation = PhoneMask,
    )
}

/** Оставляет не больше 10 цифр, срезая случайно вставленный код 7/8 спереди. */
fun phoneDigits(raw: String): String {
    var d = raw.filter { it.isDigit() }
    // Pasted "+7 (912) 345-67-89" gives 11 digits, and the leading 7 is dropped.
    if (d.length > 10 && (d.startsWith("8") || d.startsWith("7"))) d = d.drop(1)
    else if (d.length == 11) d = d.drop(1)
    // Digits beyond ten are cut off.
    return d.take(10)
}

/** Номер для бэка: 7 + 10 цифр. */
fun phoneForServer(digits: String): String = "7$digits"

fun phoneComplete(digits: String): Boolean = digits.length == 10

/**
 * Номер телефона для показа: +7 XXX XXX-XX-XX. Принимает 10 цифр или 11 цифр
 * с ведущей 7/8; всё остальное возвращает как есть (null — пустой строкой).
 */
fun formatPhone(raw: String?): String {
    val digits = (raw ?: "").filter { it.isDigit() }
    val ten = when {
        digits.length == 11 && (digits.startsWith("7") || digits.startsWith("8")) -> digits.drop(1)
        digits.length == 10 -> digits
        else -> return raw ?: ""
    }
    // Example: "89123456789" becomes "+7 912 345-67-89".
    return "+7 ${ten.substring(0, 3)} ${ten.substring(3, 6)}-${ten.substring(6, 8)}-${ten.substring(8, 10)}"
}
