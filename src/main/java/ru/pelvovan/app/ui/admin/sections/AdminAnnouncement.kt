package ru.pelvovan.app.ui.admin.sections

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ru.pelvovan.app.ui.common.SiteNotice

// Site announcement edited in the admin section. Every field has a default,
// so missing keys decode to defaults.
@Serializable
data class AdminAnnouncement(
    val id: String = "",
    val title: String = "",
    val text: String = "",
    val state: String = "",
    @SerialName("show_from") val showFrom: String? = null,
    @SerialName("show_time") val showTime: String? = null,
    @SerialName("show_to") val showTo: String? = null,
    @SerialName("on_site") val onSite: Boolean = true,
    val notify: String = "none",
    // Single effect, alongside the `effects` list.
    val effect: String = "none",
    val effects: List<String> = emptyList(),
    // How the effect is played. Defaults to once.
    @SerialName("effect_mode") val effectMode: String = "once",
    @SerialName("notified_count") val notifiedCount: Int? = null,
    val preview: SiteNotice? = null,
)
