/*
 * Lays out home-screen tiles in a three-column grid and draws each tile as a card whose colour and
 * motion follow its counters. HomeTiles splits the list into rows and gives every card an equal
 * share of the width, filling short rows with spacers. HomeTileCard picks red or blue from the
 * badge and fresh counts, pulses while the shown count is above zero, and overlays a CountDot with
 * that number. The card's title shrinks its own font over repeated layouts, driven by its layout
 * callback, until no line breaks inside a word.
 */
package ru.pelvovan.app.core.design

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource

/**
 * Column count for the grid; HomeTiles also uses it to work out how many spacers a short last row
 * needs.
 */
private const val TILES_PER_ROW = 3

/**
 * The red pair is used when a tile has a badge or fresh count; the deep shade is the end colour of
 * the pulse and also colours the border and the dot.
 */
private val TileRed = Color(0xFFE53935)
private val TileRedDeep = Color(0xFFB71C1C)

/**
 * The blue pair only shows on tiles that are hot through the waiting count alone, because tiles
 * that are not hot use poolCard instead.
 */
private val TileBlue = Color(0xFF2F7BE0)
private val TileBlueDeep = Color(0xFF1D63C9)

/**
 * Hyphens.Auto lets platforms with hyphenation split long words; the card overrides fontSize at
 * run time, so 12.5sp is only the starting size.
 */
private val TileTitleStyle =
    TextStyle(
        fontSize = 12.5.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Start,
        lineHeight = 15.sp,
        lineBreak = LineBreak.Paragraph,
        hyphens = Hyphens.Auto,
    )

@Composable
fun HomeTiles(
    tiles: List<HomeTile>,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // chunked keeps the list order, so seven tiles give rows of 3, 3 and 1, and an empty list
        // draws nothing.
        tiles.chunked(TILES_PER_ROW).forEach { rowTiles ->
            Row(
                modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The row's IntrinsicSize.Min height, together with fillMaxHeight on each card,
                // makes every card in a row as tall as the tallest one.
                rowTiles.forEach { tile ->
                    HomeTileCard(tile = tile, modifier = Modifier.weight(1f).fillMaxHeight())
                }
                // Each missing tile becomes an equal-weight spacer, so cards in a short row stay
                // one third wide; a row of 1 gets 2 spacers.
                repeat(TILES_PER_ROW - rowTiles.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * Returns a phase that runs from 0 to 1 and back, 650 ms each way, or a constant 0 when off, so no
 * infinite transition is created for idle tiles.
 */
@Composable
private fun rememberTilePulse(on: Boolean): Float {
    if (!on) return 0f
    val transition = rememberInfiniteTransition(label = "tilePulse")
    val pulse by
        transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(650), RepeatMode.Reverse),
            label = "tilePulsePhase",
        )
    return pulse
}

// Number shown on the tile's dot: badge first, then fresh, then waiting.
private fun HomeTile.count(): Int = if (this.badge > 0) this.badge else if (this.fresh > 0) this.fresh else this.waiting

/**
 * Chooses the red palette; a tile whose only count is waiting stays blue even though it is hot.
 */
private fun badge(tile: HomeTile): Boolean = tile.badge > 0 || tile.fresh > 0

@Composable
private fun HomeTileCard(
    tile: HomeTile,
    modifier: Modifier = Modifier,
) {
    val red = badge(tile)
    // Hot drives every visual change below: pulse, filled colour, thicker border, count dot, light
    // icon panel and white title.
    val hot = tile.count() > 0
    val pulse = rememberTilePulse(hot)
    val shape = RoundedCornerShape(poolCorner)
    val base = if (red) TileRed else TileBlue
    val deep = if (red) TileRedDeep else TileBlueDeep
    // Modifier order matters: clip comes before background and border so both follow the rounded
    // shape, and padding comes last so the whole card is clickable while only the content is
    // inset.
    Column(
        modifier =
            modifier
                .graphicsLayer {
                    // At its peak the pulse scales the card up by 4 percent, so pulse 0.5 gives
                    // 1.02. Because this is a graphicsLayer change, it affects drawing only and
                    // neighbouring cards do not move.
                    val s = 1f + 0.04f * pulse
                    scaleX = s
                    scaleY = s
                }
                .clip(shape)
                .background(if (hot) lerp(base, deep, pulse) else poolCard)
                .border(
                    width = if (hot) 2.dp else 1.dp,
                    color = if (hot) deep else poolCardLine,
                    shape = shape,
                )
                .clickable(onClick = tile.onClick)
                .padding(4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = androidx.compose.ui.Alignment.Start,
    ) {
        Box(contentAlignment = androidx.compose.ui.Alignment.TopStart) {
            val art = tile.art
            // When art is present it replaces the icon panel; both use a 4:3 box, so cards in a
            // row have images of the same height.
            if (art != null) {
                Image(
                    painter = painterResource(art),
                    contentDescription = null,
                    modifier =
                        Modifier.fillMaxWidth()
                            .aspectRatio(4f / 3f)
                            .clip(RoundedCornerShape(poolCornerSmall)),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Box(
                    modifier =
                        Modifier.fillMaxWidth()
                            .aspectRatio(4f / 3f)
                            .clip(RoundedCornerShape(poolCornerSmall))
                            .background(if (hot) paper else cyan100),
                    contentAlignment = androidx.compose.ui.Alignment.Center,
                ) {
                    Icon(
                        painter = painterResource(tile.icon),
                        contentDescription = null,
                        modifier = Modifier.size(30.dp),
                        tint = if (hot) magenta700 else cyan700,
                    )
                }
            }
            // The dot is drawn in the same Box after the image, so it sits over the top-right
            // corner of the art.
            if (hot) {
                CountDot(
                    n = tile.count(),
                    tone = deep,
                    modifier = Modifier.align(androidx.compose.ui.Alignment.TopEnd).padding(4.dp),
                )
            }
        }
        // Where the text engine can't hyphenate (the desktop), a word wider than the tile would break
        // inside itself: the title's size steps down until no line ends inside a word.
        var titleSize by remember(tile.title) { mutableStateOf(TileTitleStyle.fontSize) }
        // Because remember is keyed by the title, a new title starts again at 12.5sp. A line break
        // counts as a split when the characters on both sides of a non-final line end are letters.
        // Each layout that finds one scales the size by 0.95, which prompts another layout. This
        // stops once no split remains or the size is 9sp or less, so from 12.5sp it takes at most
        // seven steps, ending near 8.73sp.
        Text(
            text = tile.title,
            style = MaterialTheme.typography.titleSmall.merge(TileTitleStyle).copy(fontSize = titleSize),
            color = if (hot) Color.White else ink,
            maxLines = 3,
            minLines = 2,
            modifier =
                Modifier.fillMaxWidth().padding(start = 3.dp, top = 5.dp, end = 3.dp, bottom = 2.dp),
            onTextLayout = { r ->
                val split = (0 until r.lineCount - 1).any { r.getLineEnd(it).let { e -> tile.title[e - 1].isLetter() && tile.title.getOrNull(e)?.isLetter() == true } }
                if (split && titleSize.value > 9f) titleSize *= 0.95f
            },
        )
    }
}

/**
 * Draws the count in a white circle ringed with the tile's deep tone; values above 99 are shown as
 * 99, which keeps the text to two digits in the 22dp circle.
 */
@Composable
private fun CountDot(
    n: Int,
    tone: Color,
    modifier: Modifier = Modifier,
    size: Dp = 22.dp,
) {
    Box(
        modifier = modifier.size(size).clip(CircleShape).background(Color.White).border(1.5.dp, tone, CircleShape),
        contentAlignment = androidx.compose.ui.Alignment.Center,
    ) {
        Text(
            text = if (n > 99) "99" else "$n",
            color = tone,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 12.sp,
        )
    }
}
