/*
 * Passes enabled and onBack straight through to the AndroidX Compose BackHandler.
 */
package ru.pelvovan.app.core.design

import androidx.compose.runtime.Composable

@Composable
fun PoolBackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    androidx.activity.compose.BackHandler(enabled = enabled, onBack = onBack)
}
