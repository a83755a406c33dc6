/*
 * Draws a horizontal progress bar as two stacked boxes: a fixed-height grey track and a cyan fill
 * whose width is a fraction of the track.
 */
package ru.pelvovan.app.core.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/** Thin rounded bar filled to fraction (0..1; values outside are clamped). */
@Composable
fun ProgressBar(fraction: Float, modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)).background(neutral200)) {
        // fillMaxWidth takes the clamped fraction, so 0.25 fills a quarter, 1.7 fills all of it
        // and -0.2 leaves it empty. The outer clip rounds the fill's ends too.
        Box(Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).fillMaxHeight().background(cyan))
    }
}
