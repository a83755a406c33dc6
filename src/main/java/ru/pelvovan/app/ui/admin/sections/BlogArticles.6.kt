package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.data.remote.PoolArticle
import ru.pelvovan.app.data.remote.PoolArticleBlock
import ru.pelvovan.app.data.remote.PoolArticleRequest
import ru.pelvovan.app.data.remote.rubricIdJson

// Helpers that convert between the article form state and the remote article models, and that edit the form's blocks and images.

// Leading bullet or number marker of a list line, e.g. "- ", "• ", "1. " or "2) ".
private val ITEM_MARKER = Regex("""^(?:[-–—•*]|\d{1,2}[.)])\s+""")

private fun articleForm(a: PoolArticle?, newRubric: String? = null): ArticleForm =
    if (a == null) ArticleForm(blocks = listOf(BlockForm(0, "p")), next = 1, rubricId = newRubric)
    else {
        val blocks = a.blocks.mapIndexed { i, b ->
            BlockForm(i, b.type, if (b.type == "list") b.items.orEmpty().joinToString("\n") else b.text.orEmpty(), b.ordered == true, if (b.type == "image") b.id else null, b.caption.orEmpty())
        }
        // Loaded blocks take keys 0 to size-1, so next starts at blocks.size to avoid reusing a
        // key.
        ArticleForm(a.title, a.lead.orEmpty(), a.cover?.id, blocks, a.published, blocks.size, a.rubricId)
    }

/**
 * Zeroing every key and next lets two forms with the same content compare equal.
 */
private fun ArticleForm.plain(): ArticleForm =
    copy(blocks = blocks.map { it.copy(key = 0) }, next = 0)

private fun ArticleForm.images(): Set<String> =
    setOfNotNull(coverId) + blocks.mapNotNull { if (it.type == "image") it.imageId else null }

// Splits the text into non-empty list items, stripping each line's bullet or number marker.
private fun listItems(text: String): List<String> =
    text.lines().map { it.trim().replace(ITEM_MARKER, "").trim() }.filter { it.isNotEmpty() }

private fun BlockForm.hasContent(): Boolean = when (type) {
    "list" -> listItems(text).isNotEmpty()
    "image" -> imageId != null
    else -> text.isNotBlank()
}

/**
 * Image blocks without an image are dropped, but empty text blocks are still sent.
 */
private fun ArticleForm.toRequest(): PoolArticleRequest = PoolArticleRequest(
    title = title.trim(),
    lead = lead.trim(),
    coverId = coverId,
    blocks = blocks.mapNotNull { b ->
        when (b.type) {
            "list" -> PoolArticleBlock(type = "list", items = listItems(b.text), ordered = b.ordered)
            "image" -> b.imageId?.let { PoolArticleBlock(type = "image", id = it, caption = b.caption.trim()) }
            else -> PoolArticleBlock(type = b.type, text = b.text)
        }
    },
    published = published,
    rubricId = rubricIdJson(rubricId),
)

/**
 * The "cover" place sets the cover; other places only fill image blocks.
 */
private fun ArticleForm.withImage(place: String, id: String): ArticleForm =
    if (place == "cover") copy(coverId = id)
    else copy(
        blocks = blocks.map { if (blockPlace(it.key) == place && it.type == "image") it.copy(imageId = id) else it },
    )

private fun ArticleForm.withBlock(at: Int, type: String): ArticleForm = copy(
    blocks = blocks.toMutableList().apply {
        // An out-of-range position is clamped, so the block is prepended or appended; the new key
        // comes from next, which then advances so keys stay unique.
        add(at.coerceIn(0, size), BlockForm(next, type))
    },
    next = next + 1,
)
