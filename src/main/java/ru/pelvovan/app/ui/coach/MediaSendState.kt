package ru.pelvovan.app.ui.coach

/** Состояние отправки медиа. */
data class MediaSendState(
    val target: MediaTarget,
    /** Сколько семей получат; null или ≤0 — «всей группе». */
    val families: Int? = null,
    /** Предупреждение об отказавшихся от согласия. */
    val refusedWarning: String? = null,
    /** Предупреждение о тех, у кого согласие ещё не спрашивали. */
    val unaskedWarning: String? = null,
    /** Не удалось получить сведения о согласии. */
    val consentFailed: Boolean = false,
)
