package ru.pelvovan.app.resources

import org.jetbrains.compose.resources.FontResource

/**
 * Fonts are built lazily, once each, on first read, then reused.
 */
internal object CommonMainFont0 {
  val source_serif_4_italic: FontResource by lazy { init_source_serif_4_italic() }

  val source_serif_4_regular: FontResource by lazy { init_source_serif_4_regular() }

  val source_serif_4_semibold: FontResource by lazy { init_source_serif_4_semibold() }
}
