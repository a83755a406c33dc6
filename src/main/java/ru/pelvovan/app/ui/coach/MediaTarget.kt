package ru.pelvovan.app.ui.coach

/**
 * Кому уйдёт медиа. [athleteId]/[athleteName] задают личную отправку; null — всей группе
 * (или сессии, если она указана).
 */
data class MediaTarget(
    val groupId: String,
    val groupName: String,
    val sessionId: String? = null,
    val athleteId: String? = null,
    val athleteName: String? = null,
    /** ФИО родителя — по отчеству выбрать «маме»/«папе»/«родителю» под «Отправить …». */
    val parentName: String? = null,
    /** Время сессии для подписи. */
    val whenText: String? = null,
) {
    val personal: Boolean get() = athleteId != null
    /**
     * With groupId "g1" and no session this is "g1|". With athlete "a7", jobKey is "g1||a7".
     */
    val feedKey: String get() = "$groupId|${sessionId.orEmpty()}"
    val jobKey: String get() = "$feedKey|${athleteId.orEmpty()}"
}
