package ru.pelvovan.app.ui.coach

import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.data.remote.MediaFile
import ru.pelvovan.app.data.remote.MediaPost
import ru.pelvovan.app.ui.client.nameGenitive

/** Только записи этой цели, без отозванных: личные — по спортсмену, групповые — без спортсмена. */
fun List<MediaPost>.sentFor(target: MediaTarget): List<MediaPost> =
    filter { !it.revoked && if (target.athleteId != null) it.athleteId == target.athleteId else it.athleteId == null }

/** «фото», «видео» или «фото и видео» — под «Отправить X». */
fun mediaWhat(files: List<MediaFile>): String {
    val hasVideo = files.any { it.isVideo() }
    val hasPhoto = files.any { !it.isVideo() }
    // An empty list has neither kind and reads as "фото".
    return when {
        hasPhoto && hasVideo -> "фото и видео"
        hasVideo -> "видео"
        else -> "фото"
    }
}

/** Имя в родительном падеже из «Фамилия Имя Отчество» (второе слово, иначе первое). */
fun mediaChildGenitive(full: String): String {
    val parts = full.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    // For "Иванов Павел Иванович" this takes "Павел". A single word is used as is, and empty input
    // gives "".
    val first = if (parts.size > 1) parts[1] else parts.firstOrNull().orEmpty()
    // Names in MEDIA_GENITIVE take priority over the general rule.
    MEDIA_GENITIVE[first]?.let { return it }
    // Text not ending in a Cyrillic letter, such as a Latin name or an empty string, is returned
    // unchanged.
    return if (first.lastOrNull()?.lowercaseChar() !in 'а'..'я' && first.lastOrNull()?.lowercaseChar() != 'ё') first
           else nameGenitive(first)
}

/** «маме» для отчества на «овна/евна/ична/инична/кызы», иначе «папе» для «ович/евич/ьич/оглы/улы», иначе «родителю». */
fun mediaParentWord(name: String?): String {
    // A null or blank name yields no tokens and falls through to "родителю".
    val tokens = (name ?: "").trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    val mother = Regex("(овна|евна|ична|инична|кызы)$", RegexOption.IGNORE_CASE)
    val father = Regex("(ович|евич|ьич|оглы|улы)$", RegexOption.IGNORE_CASE)
    return when {
        // Mother endings are checked first, so they win if tokens of both kinds are present.
        tokens.any { mother.containsMatchIn(it) } -> "маме"
        tokens.any { father.containsMatchIn(it) } -> "папе"
        else -> "родителю"
    }
}

/** Надпись кнопки отправки — кому уйдёт. */
fun mediaSendLabel(send: MediaSendState): String {
    val t = send.target
    val child = t.athleteName
    val families = send.families
    return when {
        // A personal target wins, even when a family count is set.
        child != null ->
            "Отправить ${mediaParentWord(t.parentName)} ${mediaChildGenitive(child)}"
        families != null ->
            if (families <= 0) "Отправить всей группе"
            else "Отправить ${plural(families, "семье", "семьям", "семьям")}"
        else -> "Отправить всей группе"
    }
}

/** Строка «кто увидит» под выбором. */
fun mediaWhoSees(target: MediaTarget): String =
    if (target.personal) "Увидит только родитель этого ребёнка. Показ живёт две недели, потом уходит сам."
    else "Увидят родители всех записанных в группу. Показ живёт две недели, потом уходит сам."

/** Итог отправки для тоста. */
fun mediaSentToast(recipients: Int, visibleUntil: String?): String =
    if (recipients <= 0)
        "Отправлено, но получателей нет: родитель не может войти в приложение."
    else
        "Отправлено: ${plural(recipients, "получатель", "получателя", "получателей")}${
            visibleUntil?.let { ". Видно до ${formatDate(it)}" } ?: ""}"

/** Родит. падеж имён, которые не склоняются общим правилом; прочее — через nameGenitive. */
private val MEDIA_GENITIVE: Map<String, String> = mapOf(
    "Павел" to "Павла", "Лев" to "Льва", "Пётр" to "Петра", "Петр" to "Петра",
)
