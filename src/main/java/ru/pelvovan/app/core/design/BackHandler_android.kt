package ru.pelvovan.app.core.design

import androidx.compose.runtime.Composable

/**
 * While enabled, system back runs onBack instead of the activity's default back action.
 */
@Composable
actual fun PoolBackHandler(enabled: Boolean, onBack: () -> Unit) {
    androidx.activity.compose.BackHandler(enabled = enabled, onBack = onBack)
}
