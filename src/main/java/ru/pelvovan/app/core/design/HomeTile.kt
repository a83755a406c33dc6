/*
 * Bundles a tile's title, icon, optional art, three zero-default counters and its click callback.
 */
package ru.pelvovan.app.core.design

import org.jetbrains.compose.resources.DrawableResource

data class HomeTile(
    val title: String,
    val icon: DrawableResource,
    val badge: Int = 0,
    val fresh: Int = 0,
    val waiting: Int = 0,
    val art: DrawableResource? = null,
    val onClick: () -> Unit,
)
