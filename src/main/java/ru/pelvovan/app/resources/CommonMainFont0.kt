/*
 * Registers three TTF fonts the same way the drawables are registered: a lazy property per font in
 * CommonMainFont0, an extension getter on Res.font, a private init function building the
 * FontResource, and a map-filling function keyed by bare name.
 */
package ru.pelvovan.app.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.ResourceItem

internal object CommonMainFont0 {
  val source_serif_4_italic: FontResource by lazy { init_source_serif_4_italic() }

  val source_serif_4_regular: FontResource by lazy { init_source_serif_4_regular() }

  val source_serif_4_semibold: FontResource by lazy { init_source_serif_4_semibold() }
}

/**
 * Same root literal as the drawable registrations; fonts are appended as 'font/<name>.ttf', for
 * example 'font/source_serif_4_italic.ttf'.
 */
private const val MD: String = "composeResources/ru.pelvovan.app.resources/"

internal val Res.font.source_serif_4_italic: FontResource
  get() = CommonMainFont0.source_serif_4_italic

private fun init_source_serif_4_italic(): FontResource = FontResource(
  "font:source_serif_4_italic",
    setOf(
      ResourceItem(setOf(), "${MD}font/source_serif_4_italic.ttf", -1, -1),
    )
)

internal val Res.font.source_serif_4_regular: FontResource
  get() = CommonMainFont0.source_serif_4_regular

private fun init_source_serif_4_regular(): FontResource = FontResource(
  "font:source_serif_4_regular",
    setOf(
      ResourceItem(setOf(), "${MD}font/source_serif_4_regular.ttf", -1, -1),
    )
)

internal val Res.font.source_serif_4_semibold: FontResource
  get() = CommonMainFont0.source_serif_4_semibold

private fun init_source_serif_4_semibold(): FontResource = FontResource(
  "font:source_serif_4_semibold",
    setOf(
      ResourceItem(setOf(), "${MD}font/source_serif_4_semibold.ttf", -1, -1),
    )
)

/**
 * Forces all three lazy fonts to be built and puts them into the caller's map under names without
 * the 'font:' id prefix.
 */
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  map.put("source_serif_4_italic", CommonMainFont0.source_serif_4_italic)
  map.put("source_serif_4_regular", CommonMainFont0.source_serif_4_regular)
  map.put("source_serif_4_semibold", CommonMainFont0.source_serif_4_semibold)
}
