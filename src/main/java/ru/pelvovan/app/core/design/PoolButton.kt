/*
 * Provides the app's single button. The base `PoolButton` folds its alias parameters into five
 * decisions: red, tight, waiting, fill and variant. From these it picks colours, minimum height,
 * padding and text size, then draws a clickable row with a spinner or icon before the label. The
 * RowScope and ColumnScope overloads forward to it; the Row one turns a fill request into a weight
 * instead of `fillMaxWidth`. The named wrappers at the end only preset a variant or flags.
 */
package ru.pelvovan.app.core.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

/**
 * `SecondaryMedium` is drawn exactly like `Secondary`, since both share one colour branch.
 */
enum class PoolButtonVariant { Primary, Secondary, SecondaryMedium, Tertiary, Ghost }

/**
 * The pool's one button. Primary is filled, Secondary outlined, Tertiary tinted, Ghost bare text;
 * destructive turns any of them red. Wraps its text unless fullWidth; a long label runs onto more
 * lines. The parameters after busy are the other names screens call the same things by.
 */
@Composable
fun PoolButton(
    text: String = "",
    onClick: () -> Unit = {},
    variant: PoolButtonVariant = PoolButtonVariant.Primary,
    destructive: Boolean = false,
    enabled: Boolean = true,
    compact: Boolean = false,
    fullWidth: Boolean = false,
    icon: DrawableResource? = null,
    modifier: Modifier = Modifier,
    hero: Boolean = false,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
    uppercase: Boolean = false,
    busy: Boolean = false,
    label: String? = null,
    title: String? = null,
    action: (() -> Unit)? = null,
    small: Boolean = false,
    dense: Boolean = false,
    isInline: Boolean = false,
    inline: Boolean = false,
    denseAlignStart: Boolean = false,
    fillWidth: Boolean = false,
    full: Boolean = false,
    expanded: Boolean = false,
    grow: Boolean = false,
    wide: Boolean = false,
    expandToContainer: Boolean = false,
    autoWidth: Boolean = false,
    wrapWidth: Boolean = false,
    danger: Boolean = false,
    isDestructive: Boolean = false,
    outlined: Boolean = false,
    primary: Boolean = false,
    accent: Boolean = false,
    loading: Boolean = false,
    leadingIcon: DrawableResource? = null,
    leftIcon: DrawableResource? = null,
    iconRes: DrawableResource? = null,
) {
    val red = destructive || danger || isDestructive
    // Tight means a 34.dp minimum height, 13.sp text and 10.dp side padding.
    val tight = compact || small || dense || isInline || inline || denseAlignStart
    // While waiting, a spinner replaces the icon and clicks are off. The button stays fully opaque
    // unless `enabled` is false.
    val wait = busy || loading
    // autoWidth and wrapWidth ask for the default, so they change nothing.
    val fill = (fullWidth || fillWidth || full || expanded || grow || wide || expandToContainer) && !autoWidth && !wrapWidth
    // `primary` wins over `outlined`, and both win over `variant`. For example, `outlined = true`
    // with `variant = Tertiary` draws `Secondary`.
    val kind = when {
        primary -> PoolButtonVariant.Primary
        outlined -> PoolButtonVariant.Secondary
        else -> variant
    }
    // `tone` is the label colour for every kind except `Primary`, and for `Ghost` unless `accent`
    // is set.
    val tone = if (red) magenta700 else cyan700
    // The three values are the fill, the border (null means none) and the label and icon colour.
    val (fillColor, line, content) = when (kind) {
        PoolButtonVariant.Primary -> Triple(if (red) magenta700 else cyan, null, paper)
        PoolButtonVariant.Secondary, PoolButtonVariant.SecondaryMedium -> Triple(poolCard, divider, tone)
        PoolButtonVariant.Tertiary -> Triple(if (red) magenta100 else cyan100, null, tone)
        // `accent` matters only here, for `Ghost` labels.
        PoolButtonVariant.Ghost -> Triple(Color.Transparent, null, if (accent) cyan else tone)
    }
    val shape = RoundedCornerShape(poolCornerSmall)
    // Clicks work only when `enabled` is true and the button is not waiting.
    val live = enabled && !wait
    // `label` beats `title`, which beats `text`.
    val words = (label ?: title ?: text).let { if (uppercase) it.uppercase() else it }
    // The caller's modifier comes first. `clip` precedes `background`, `border` and `clickable`,
    // so the fill and the press ripple keep the rounded shape. `padding` comes last, inside the
    // click area, so the whole button responds. Height: `hero` gives 52.dp, otherwise tight gives
    // 34.dp, otherwise 44.dp. Alpha drops to 0.45 only when disabled. `action`, when given,
    // replaces `onClick`.
    Row(
        modifier = modifier
            .then(if (fill) Modifier.fillMaxWidth() else Modifier)
            .heightIn(min = if (hero) 52.dp else if (tight) 34.dp else 44.dp)
            .alpha(if (enabled) 1f else 0.45f)
            .clip(shape)
            .background(fillColor)
            .then(if (line != null) Modifier.border(1.dp, line, shape) else Modifier)
            .clickable(enabled = live, onClick = action ?: onClick)
            .padding(horizontal = if (tight || kind == PoolButtonVariant.Ghost) 10.dp else 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, if (denseAlignStart) Alignment.Start else Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The first non-null of the four icon aliases is used.
        val glyph = icon ?: leadingIcon ?: leftIcon ?: iconRes
        // The spinner takes the icon's place; the label stays visible.
        if (wait) {
            CircularProgressIndicator(Modifier.size(16.dp), color = content, strokeWidth = 2.dp)
        } else if (glyph != null) {
            Icon(painterResource(glyph), contentDescription = null, modifier = Modifier.size(18.dp), tint = content)
        }
        // Tight beats hero for text size, so `compact` with `hero` gives 13.sp text inside a
        // 52.dp-tall button.
        Text(
            words,
            color = content,
            fontSize = if (tight) 13.sp else if (hero) 16.sp else 14.5.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            maxLines = maxLines,
            minLines = minLines,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * [PoolButton] in a Row or FlowRow: the widths that fill a column share out the row's free width
 * here (weight 1), so the row's other parts keep theirs. A FlowRow fills its lines by each weighted
 * item's least width, for a wrapping label its longest word; here that width is the whole label's,
 * so a line takes only the buttons whose labels fit it whole.
 */
@Composable
fun RowScope.PoolButton(
    text: String = "", onClick: () -> Unit = {}, variant: PoolButtonVariant = PoolButtonVariant.Primary,
    destructive: Boolean = false, enabled: Boolean = true, compact: Boolean = false, fullWidth: Boolean = false,
    icon: DrawableResource? = null, modifier: Modifier = Modifier, hero: Boolean = false, maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1, uppercase: Boolean = false, busy: Boolean = false, label: String? = null, title: String? = null,
    action: (() -> Unit)? = null, small: Boolean = false, dense: Boolean = false, isInline: Boolean = false,
    inline: Boolean = false, denseAlignStart: Boolean = false, fillWidth: Boolean = false, full: Boolean = false,
    expanded: Boolean = false, grow: Boolean = false, wide: Boolean = false, expandToContainer: Boolean = false,
    autoWidth: Boolean = false, wrapWidth: Boolean = false, danger: Boolean = false, isDestructive: Boolean = false,
    outlined: Boolean = false, primary: Boolean = false, accent: Boolean = false, loading: Boolean = false,
    leadingIcon: DrawableResource? = null, leftIcon: DrawableResource? = null, iconRes: DrawableResource? = null,
) {
    val fill = (fullWidth || fillWidth || full || expanded || grow || wide || expandToContainer) && !autoWidth && !wrapWidth
    // `FlowRowScope` extends `RowScope`, so a FlowRow caller lands in this overload and gets the
    // extra width rule.
    val shared = if (this is FlowRowScope) modifier.weight(1f).width(IntrinsicSize.Max) else modifier.weight(1f)
    // `fullWidth` is passed as false so the base never adds `fillMaxWidth`; filling is done only
    // by the weight. The fill aliases, `autoWidth` and `wrapWidth` are not forwarded, because they
    // are already resolved above. Without a fill request the caller's modifier passes through
    // unchanged.
    ru.pelvovan.app.core.design.PoolButton(
        text, onClick, variant, destructive, enabled, compact, false, icon, if (fill) shared else modifier,
        hero, maxLines, minLines, uppercase, busy, label, title, action, small, dense, isInline, inline, denseAlignStart,
        danger = danger, isDestructive = isDestructive, outlined = outlined, primary = primary, accent = accent,
        loading = loading, leadingIcon = leadingIcon, leftIcon = leftIcon, iconRes = iconRes,
    )
}

/** [PoolButton] in a Column, also one inside a Row (where the Row's own one can't be called). */
@Composable
fun ColumnScope.PoolButton(
    text: String = "", onClick: () -> Unit = {}, variant: PoolButtonVariant = PoolButtonVariant.Primary,
    destructive: Boolean = false, enabled: Boolean = true, compact: Boolean = false, fullWidth: Boolean = false,
    icon: DrawableResource? = null, modifier: Modifier = Modifier, hero: Boolean = false, maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1, uppercase: Boolean = false, busy: Boolean = false, label: String? = null, title: String? = null,
    action: (() -> Unit)? = null, small: Boolean = false, dense: Boolean = false, isInline: Boolean = false,
    inline: Boolean = false, denseAlignStart: Boolean = false, fillWidth: Boolean = false, full: Boolean = false,
    expanded: Boolean = false, grow: Boolean = false, wide: Boolean = false, expandToContainer: Boolean = false,
    autoWidth: Boolean = false, wrapWidth: Boolean = false, danger: Boolean = false, isDestructive: Boolean = false,
    outlined: Boolean = false, primary: Boolean = false, accent: Boolean = false, loading: Boolean = false,
    leadingIcon: DrawableResource? = null, leftIcon: DrawableResource? = null, iconRes: DrawableResource? = null,
) = ru.pelvovan.app.core.design.PoolButton(
    text, onClick, variant, destructive, enabled, compact, fullWidth, icon, modifier, hero, maxLines, minLines,
    uppercase, busy, label, title, action, small, dense, isInline, inline, denseAlignStart, fillWidth, full, expanded,
    grow, wide, expandToContainer, autoWidth, wrapWidth, danger, isDestructive, outlined, primary, accent, loading,
    leadingIcon, leftIcon, iconRes,
)

// Buttons under the names single screens call them by; each is a PoolButton.

@Composable
fun PoolSecondaryButton(text: String, onClick: () -> Unit, enabled: Boolean = true, compact: Boolean = false, modifier: Modifier = Modifier) =
    PoolButton(text, onClick, PoolButtonVariant.Secondary, enabled = enabled, compact = compact, modifier = modifier)

/**
 * An outlined button that always fills the width of its parent.
 */
@Composable
fun SizedPoolSecondaryButton(text: String, onClick: () -> Unit, enabled: Boolean = true) =
    PoolButton(text, onClick, PoolButtonVariant.Secondary, enabled = enabled, fullWidth = true)

/**
 * A filled `Primary` button in `magenta700` with `paper` text.
 */
@Composable
fun PoolRedButton(text: String, onClick: () -> Unit, enabled: Boolean = true) =
    PoolButton(text, onClick, destructive = true, enabled = enabled)

/**
 * Draws the `Tertiary` variant: a `cyan100` fill with `cyan700` text.
 */
@Composable
fun PoolYellowButton(text: String, onClick: () -> Unit, enabled: Boolean = true) =
    PoolButton(text, onClick, PoolButtonVariant.Tertiary, enabled = enabled)

/**
 * A `Ghost` button in compact size: no fill, 10.dp padding, a 34.dp minimum height and 13.sp text.
 */
@Composable
fun PoolLink(text: String, onClick: () -> Unit) = PoolButton(text, onClick, PoolButtonVariant.Ghost, compact = true)
