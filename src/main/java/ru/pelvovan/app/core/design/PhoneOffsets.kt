package ru.pelvovan.app.core.design

import androidx.compose.ui.text.input.OffsetMapping

// отображение смещений: "+7-XXX-XXX-XX-XX"
//  позиция в сыром тексте → позиция в маске
internal object PhoneOffsets : OffsetMapping {
    /**
     * Each dash passed adds one, so raw offset 5 lands at 9, after "+7-912-34". The result is
     * capped at the full mask length of 16.
     */
    override fun originalToTransformed(offset: Int): Int = when {
        offset <= 0 -> 3              // курсор в пустоте — после "+7-"
        offset <= 3 -> offset + 3     // XXX → после "+7-XXX"
        offset <= 6 -> offset + 4     // XXX(тире)XXX → позиция в маске
        offset <= 8 -> offset + 5
        else -> offset + 6
    }.coerceAtMost(16)

    /**
     * Positions inside "+7-" map to 0, and results are clamped to ten raw digits.
     */
    override fun transformedToOriginal(offset: Int): Int = when {
        offset <= 3 -> 0
        offset <= 6 -> offset - 3
        offset <= 10 -> offset - 4
        offset <= 13 -> offset - 5
        else -> offset - 6
    }.coerceIn(0, 10)
}
