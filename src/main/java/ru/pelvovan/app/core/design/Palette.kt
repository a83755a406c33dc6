package ru.pelvovan.app.core.design

import androidx.compose.ui.graphics.Color

/**
 * The screens spell the palette in lower case; these are the same entries under those names. They
 * live apart from Theme.kt because Ink and ink would get the same JVM getter in one file.
 */
val ink = Ink
val paper = Paper
val surface = Surface
val cyan = Cyan
val magenta = Magenta
val divider = Divider
val neutral100 = Neutral100
val neutral200 = Neutral200
val neutral300 = Neutral300
val neutral400 = Neutral400
val neutral500 = Neutral500
val neutral600 = Neutral600
val neutral700 = Neutral700
val neutral800 = Neutral800
val neutral900 = Neutral900
val cyan100 = Cyan100
val cyan200 = Cyan200
val cyan400 = Cyan400
val cyan600 = Cyan600
val cyan700 = Cyan700
val magenta100 = Magenta100
val magenta300 = Magenta300
val magenta600 = Magenta600
val magenta700 = Magenta700
val poolCard = PoolCard
val poolCardLine = PoolCardLine
val poolCrit = PoolCrit
val poolWait = PoolWait
val poolMagentaTint = Magenta100
val cloud = Neutral200
val surface300 = Neutral300
val fiordRail = Cyan300
val success500 = Color(0xFF2E9E5B)
val lime700 = Color(0xFF4F7A12)
val yellow200 = Color(0xFFFFF1A8)

val poolCornerTiny = PoolCornerTiny
val poolCornerSmall = PoolCornerSmall
val poolCorner = PoolCorner
val poolScreenPadding = PoolScreenPadding
