/*
 * Supplies fixed item content for a client chat list: two section headings and spacers of 12 and
 * 24 dp. Each is a LazyItemScope lambda stored once at top level, so the same instance can be
 * handed to a lazy list's item builder on every recomposition.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.poolScreenPadding

/**
 * Headings get horizontal poolScreenPadding to line up with screen content. Spacers only add
 * vertical height, so they have no inset.
 */
private val sectionKickerNewReplies: (@Composable LazyItemScope.() -> Unit) =
    @Composable {
        SectionKicker("Новые ответы", modifier = Modifier.padding(horizontal = poolScreenPadding))
    }

private val spacer12: (@Composable LazyItemScope.() -> Unit) =
    @Composable { Spacer(Modifier.height(12.dp)) }

private val sectionKickerYourChats: (@Composable LazyItemScope.() -> Unit) =
    @Composable {
        SectionKicker("Ваши переписки", modifier = Modifier.padding(horizontal = poolScreenPadding))
    }

/**
 * The three 24 dp spacers draw the same thing but are separate lambda instances.
 */
private val spacer24A: (@Composable LazyItemScope.() -> Unit) =
    @Composable { Spacer(Modifier.height(24.dp)) }

private val spacer24B: (@Composable LazyItemScope.() -> Unit) =
    @Composable { Spacer(Modifier.height(24.dp)) }

private val spacer24C: (@Composable LazyItemScope.() -> Unit) =
    @Composable { Spacer(Modifier.height(24.dp)) }
