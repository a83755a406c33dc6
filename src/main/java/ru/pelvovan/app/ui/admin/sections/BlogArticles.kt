package ru.pelvovan.app.ui.admin.sections

import kotlin.text.Regex
import ru.pelvovan.app.data.remote.PoolArticleRow

private const val NEW_ARTICLE = "new"

const val ARTICLES_TITLE = "Полезная информация"

const val RUBRIC_NONE = "none"

const val RUBRIC_ALL = "all"

private const val BOLD = 2

private const val ITALIC = 1

// Маркер пункта списка в начале строки: тире, точка-буллет, звёздочка
// или номер из одной-двух цифр с точкой либо скобкой.
private val ITEM_MARKER = Regex("^(?:[-–—•*]|\\d{1,2}[.)])\\s+")

/**
 * Key 3 gives "block/3". COVER_PLACE has no "block/" prefix, so it never equals a block place.
 */
private fun blockPlace(key: Int) = "block/$key"

private const val COVER_PLACE = "cover"

// Лимиты длины полей статьи.
private const val TITLE_MAX = 200

private const val LEAD_MAX = 500

private const val HEADING_MAX = 200

private const val TEXT_MAX = 5000

private const val CAPTION_MAX = 300

private const val ITEM_MAX = 500

/**
 * This counts list items, while the other limits count characters.
 */
private const val LIST_ITEMS_MAX = 50

/**
 * One non-space character. The class adds the no-break and other Unicode spaces that plain \s
 * leaves out, so emphasis padded with any of them inside the stars is not matched.
 */
private const val NOT_SPACE = "[^\\s\u00A0\u1680\u2000-\u200A\u2028\u2029\u202F\u205F\u3000\uFEFF]"

// Ссылки «[текст](url)», «***жирный курсив***», «**жирный**» и «*курсив*».
// Три звёздочки проверяются раньше двух и одной, иначе
// «***жирный+курсив***» разобрался бы как «**» и «*».
private val INLINE =
    Regex(
        "\\[([^\\[\\]\\n]+)\\]\\((https?://[^\\s()]+)\\)" +
            "|\\*\\*\\*(?=$NOT_SPACE)([^*\\n]*?[^\\s\u00A0\u1680\u2000-\u200A\u2028\u2029\u202F\u205F\u3000\uFEFF])\\*\\*\\*" +
            "|\\*\\*(?=[^\\s\u00A0\u1680\u2000-\u200A\u2028\u2029\u202F\u205F\u3000\uFEFF])(" +
            "[^\\n]*?[^\\s\u00A0\u1680\u2000-\u200A\u2028\u2029\u202F\u205F\u3000\uFEFF])\\*\\*" +
            "|\\*(?=[^\\s\u00A0\u1680\u2000-\u200A\u2028\u2029\u202F\u205F\u3000\uFEFF])([^*\\n]*?" +
            "[^\\s\u00A0\u1680\u2000-\u200A\u2028\u2029\u202F\u205F\u3000\uFEFF])\\*",
    )

/**
 * BLOCK_TITLES and BLOCK_HINTS have an entry for each of these six keys, so a new type needs one
 * in both maps.
 */
val BLOCK_TYPES = listOf("h2", "h3", "p", "list", "quote", "image")

val BLOCK_TITLES =
    mapOf(
        "h2" to "Заголовок",
        "h3" to "Подзаголовок",
        "p" to "Текст",
        "list" to "Список",
        "quote" to "Выделенный текст",
        "image" to "Картинка",
    )

val BLOCK_HINTS =
    mapOf(
        "h2" to "Крупно — начало новой части статьи",
        "h3" to "Помельче — внутри части",
        "p" to "Абзацы; жирный, курсив и ссылки",
        "list" to "Пункты с новой строки — с маркерами или номерами",
        "quote" to "Главное, что стоит запомнить, — в рамке",
        "image" to "Фото JPEG или PNG с подписью",
    )

// Статья без рубрики: рубрика не задана или задана, но выключена.
private fun PoolArticleRow.withoutRubric(): Boolean =
    rubricId == null || rubric?.active == false
