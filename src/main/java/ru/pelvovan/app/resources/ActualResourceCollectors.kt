/*
 * Builds name-keyed maps of the generated Compose resources and exposes each one as a read-only
 * extension property on Res. Only the drawable and font maps are handed to collector functions to
 * be filled. The string, string-array and plural maps stay empty.
 */
package ru.pelvovan.app.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * Kotlin lazy builds the map once, on the first read of allDrawableResources, and every later read
 * returns that same instance.
 */
private val drawableResourceMap by lazy {
  val map = mutableMapOf<String, org.jetbrains.compose.resources.DrawableResource>()
  _collectCommonMainDrawable0Resources(map)
  map
}
/**
 * No collector is called here, so allStringResources is always empty, and so are the array and
 * plural maps below.
 */
private val stringResourceMap by lazy {
  val map = mutableMapOf<String, org.jetbrains.compose.resources.StringResource>()
  
  map
}
private val stringArrayResourceMap by lazy {
  val map = mutableMapOf<String, org.jetbrains.compose.resources.StringArrayResource>()
  
  map
}
private val pluralStringResourceMap by lazy {
  val map = mutableMapOf<String, org.jetbrains.compose.resources.PluralStringResource>()
  
  map
}
private val fontResourceMap by lazy {
  val map = mutableMapOf<String, org.jetbrains.compose.resources.FontResource>()
  _collectCommonMainFont0Resources(map)
  map
}
/**
 * The getter hands out the lazily built mutable map itself, only typed as a read-only Map.
 */
val Res.allDrawableResources: Map<String, DrawableResource>
    get() = drawableResourceMap
val Res.allStringResources: Map<String, StringResource>
    get() = stringResourceMap
val Res.allStringArrayResources: Map<String, StringArrayResource>
    get() = stringArrayResourceMap
val Res.allPluralStringResources: Map<String, PluralStringResource>
    get() = pluralStringResourceMap
val Res.allFontResources: Map<String, FontResource>
    get() = fontResourceMap
