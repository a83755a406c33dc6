/*
 * Defines the app's fixed light visual theme. It declares base colours and tonal ramps, then maps
 * them into a Material 3 colour scheme. It also turns corner radii into Material shapes and builds
 * a type scale on a single font family. PoolTheme hands all three to MaterialTheme, so composables
 * inside it read these values through MaterialTheme. The Pool-prefixed colours and sizes are also
 * public for direct use.
 */
package ru.pelvovan.app.core.design

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.Font
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.source_serif_4_italic
import ru.pelvovan.app.resources.source_serif_4_regular
import ru.pelvovan.app.resources.source_serif_4_semibold

/**
 * Paper is the background and surface, and the on-colour for primary, secondary, tertiary and
 * error in Light; Ink is onBackground, onSurface and the default text colour of every style in
 * poolTypography.
 */
val Paper = Color(0xFFF2F6FB)
val Surface = Color(0xFFE6EDF6)
val Ink = Color(0xFF14233A)
val Cyan = Color(0xFF1F6FD1)
val Magenta = Color(0xFFE07B00)
val Divider = Color(0xFFCBD6E4)

/**
 * Each ramp runs from lightest at 100 to darkest at 900; Light draws on Neutral 100, 200, 300, 700
 * and 900.
 */
val Neutral100 = Color(0xFFF8F4F4)
val Neutral200 = Color(0xFFEAE7E7)
val Neutral300 = Color(0xFFD7D3D3)
val Neutral400 = Color(0xFFBAB6B6)
val Neutral500 = Color(0xFF9B9797)
val Neutral600 = Color(0xFF7D7979)
val Neutral700 = Color(0xFF605D5D)
val Neutral800 = Color(0xFF444141)
val Neutral900 = Color(0xFF2D2B2B)

/**
 * In Light, Cyan100 is primaryContainer, Cyan700 tertiary and Cyan800 onPrimaryContainer.
 */
val Cyan100 = Color(0xFFEAF2FD)
val Cyan200 = Color(0xFFD2E3FA)
val Cyan300 = Color(0xFFA9C8F4)
val Cyan400 = Color(0xFF7FACEB)
val Cyan500 = Color(0xFF4E8CDF)
val Cyan600 = Color(0xFF2667C4)
val Cyan700 = Color(0xFF174FA0)
val Cyan800 = Color(0xFF0F3A78)
val Cyan900 = Color(0xFF0B2A55)

/**
 * In Light, Magenta100 backs both the secondary and error containers, Magenta700 is error and
 * Magenta800 the on-container colour for both.
 */
val Magenta100 = Color(0xFFFFF4E5)
val Magenta200 = Color(0xFFFFE4BF)
val Magenta300 = Color(0xFFFFCF8F)
val Magenta400 = Color(0xFFFFB45C)
val Magenta500 = Color(0xFFF59E0B)
val Magenta600 = Color(0xFFD4860A)
val Magenta700 = Color(0xFFA86806)
val Magenta800 = Color(0xFF7A4C05)
val Magenta900 = Color(0xFF4A2F06)

/**
 * These aliases copy palette entries, so PoolCrit and PoolRed are the same colour (Magenta700), as
 * are PoolMuted and InkMuted (Neutral700); only PoolCard has its own literal value.
 */
val PoolInk = Ink
val PoolMuted = Neutral700
val PoolWait = Cyan700
val PoolCrit = Magenta700
val PoolGround = Paper
val PoolCard = Color(0xFFFFFFFF)
val PoolCardLine = Neutral300
val PoolAmber = Magenta600
val PoolRed = Magenta700
val InkMuted = Neutral700

/**
 * surfaceContainerHigh and surfaceContainerHighest are both Neutral300, so those two tiers render
 * identically; colour roles not named here keep lightColorScheme's defaults.
 */
private val Light =
    lightColorScheme(
        primary = Cyan,
        onPrimary = Paper,
        primaryContainer = Cyan100,
        onPrimaryContainer = Cyan800,
        secondary = Magenta,
        onSecondary = Paper,
        secondaryContainer = Magenta100,
        onSecondaryContainer = Magenta800,
        tertiary = Cyan700,
        onTertiary = Paper,
        error = Magenta700,
        onError = Paper,
        background = Paper,
        onBackground = Ink,
        surface = Paper,
        onSurface = Ink,
        surfaceVariant = Surface,
        onSurfaceVariant = Neutral700,
        inverseSurface = Neutral900,
        inverseOnSurface = Paper,
        surfaceContainerLow = Neutral100,
        surfaceContainer = Surface,
        surfaceContainerHigh = Neutral300,
        surfaceContainerHighest = Neutral300,
        errorContainer = Magenta100,
        onErrorContainer = Magenta800,
        outline = Divider,
        outlineVariant = Neutral200,
        scrim = Neutral900,
    )

/**
 * Radii in ascending order; PoolCornerTile (18dp) is not part of PoolShapes.
 */
val PoolCornerTiny = 6.dp
val PoolCornerSmall = 10.dp
val PoolCorner = 14.dp
val PoolCornerTile = 18.dp

/** Side padding of every screen's content. */
val PoolScreenPadding = 16.dp

/**
 * Material sizes are paired: small and medium both use 10dp, and large and extraLarge both use
 * 14dp.
 */
private val PoolShapes =
    Shapes(
        extraSmall = RoundedCornerShape(PoolCornerTiny),
        small = RoundedCornerShape(PoolCornerSmall),
        medium = RoundedCornerShape(PoolCornerSmall),
        large = RoundedCornerShape(PoolCorner),
        extraLarge = RoundedCornerShape(PoolCorner),
    )

/**
 * Font from Compose resources resolves the file during composition, so building this family must
 * happen inside a composable.
 */
@Composable
private fun sourceSerif() =
    FontFamily(
        Font(Res.font.source_serif_4_regular, FontWeight.Normal),
        Font(Res.font.source_serif_4_semibold, FontWeight.SemiBold),
        Font(Res.font.source_serif_4_italic, FontWeight.Normal, FontStyle.Italic),
    )

/**
 * Every style copies base, so each one carries the given family and Ink; Typography slots not
 * listed here keep Material defaults, which do not use that family.
 */
@Composable
private fun poolTypography(family: FontFamily): Typography {
    // Only the SemiBold display, headline and titleLarge styles tighten letter spacing; labelSmall
    // is the only style that widens it, to 1.1sp.
    val base = TextStyle(fontFamily = family, color = Ink)
    return Typography(
        displaySmall = base.copy(fontSize = 34.sp, fontWeight = FontWeight.SemiBold, lineHeight = 37.sp, letterSpacing = (-0.5).sp),
        headlineMedium = base.copy(fontSize = 28.sp, fontWeight = FontWeight.SemiBold, lineHeight = 31.sp, letterSpacing = (-0.4).sp),
        headlineSmall = base.copy(fontSize = 24.sp, fontWeight = FontWeight.SemiBold, lineHeight = 26.sp, letterSpacing = (-0.35).sp),
        titleLarge = base.copy(fontSize = 20.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp, letterSpacing = (-0.3).sp),
        titleMedium = base.copy(fontSize = 16.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp),
        titleSmall = base.copy(fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp),
        bodyLarge = base.copy(fontSize = 15.sp, lineHeight = 22.sp),
        bodyMedium = base.copy(fontSize = 14.sp, lineHeight = 20.sp),
        bodySmall = base.copy(fontSize = 13.sp, lineHeight = 18.sp),
        labelLarge = base.copy(fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 17.sp),
        labelMedium = base.copy(fontSize = 13.sp, fontWeight = FontWeight.SemiBold, lineHeight = 16.sp),
        labelSmall = base.copy(fontSize = 11.sp, lineHeight = 14.sp, letterSpacing = 1.1.sp),
    )
}

/**
 * Wraps content in MaterialTheme with Light, PoolShapes and a type scale built on
 * FontFamily.SansSerif.
 */
@Composable
fun PoolTheme(
    dark: Boolean = false,
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = Light,
        shapes = PoolShapes,
        typography = poolTypography(FontFamily.SansSerif),
        content = content,
    )
}
