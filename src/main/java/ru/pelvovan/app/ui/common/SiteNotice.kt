package ru.pelvovan.app.ui.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a notice still decodes when the JSON omits keys; effect_mode and
 * effect_seconds are read from snake_case names.
 */
@Serializable
data class SiteNotice(
    val id: String = "",
    val title: String = "",
    val text: String = "",
    val link: SiteNoticeLink? = null,
    val color: SiteNoticeColor? = null,
    val version: String = "",
    val image: SiteNoticeImage? = null,
    val effect: String = "none",
    val effects: List<String> = emptyList(),
    @SerialName("effect_mode") val effectMode: String = "once",
    @SerialName("effect_seconds") val effectSeconds: Int = 3,
) {
    /** Список effects, а если он пуст — одиночный effect; только известные эффекты. */
    val effectList: List<String>
        get() = (if (effects.isEmpty()) listOf(effect) else effects)
            .filter { it in CELEBRATION_EFFECTS }
}
