/*
 * Declares one string resource, certs_no_uploaded, and exposes it through Res.string.
 */
package ru.pelvovan.app.resources

import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

internal object CommonMainString0 {
  /**
   * Lazy, so the StringResource is built only the first time it is read.
   */
  val certs_no_uploaded: StringResource by lazy { init_certs_no_uploaded() }
}

internal val Res.string.certs_no_uploaded: StringResource
  get() = CommonMainString0.certs_no_uploaded

/**
 * Builds the resource from one item with an empty qualifier set, read from the commonMain strings
 * file.
 */
private fun init_certs_no_uploaded(): StringResource = StringResource(
  "string:certs_no_uploaded", "certs_no_uploaded",
    setOf(
      ResourceItem(setOf(), "composeResources/ru.pelvovan.app.resources/values/strings.commonMain.cvr", 0, 97),
    )
)
