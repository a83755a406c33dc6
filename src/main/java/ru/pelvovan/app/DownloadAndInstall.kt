/*
 * Offers an in-app update: a one-time effect fetches the latest server release, and a newer one
 * opens a dialog. Pressing update sets a shared downloading flag, then a coroutine fetches the
 * APK, hands it to the installer, posts a result message and closes the dialog.
 */
package ru.pelvovan.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.data.remote.AppRelease

private suspend fun downloadAndInstall(
    release: AppRelease,
    pool: PoolContainer,
    downloading: MutableState<Boolean>,
    toast: MutableState<String?>,
) {
    // Any failure of the request becomes null and ends in the failure message.
    val apk = runCatching { pool.api.appApk() }.getOrNull()
    // Unlocks the buttons before the install step, whatever the fetch returned.
    setDownloading(downloading, false)
    // A null APK gives false; a missing version name falls back to the given text.
    val started = apk?.let { installApk(it, release.version ?: "новая") } ?: false
    setToast(
        toast,
        if (started) "Подтвердите установку" else "Не удалось скачать сборку. Попробуйте позже.",
    )
}

/**
 * Предложение обновиться: если на сервере сборка новее этой ([BuildConfig.VERSION_CODE]),
 * диалог с её версией; «Обновить» скачивает её и отдаёт установщику, итог — во всплывающем
 * сообщении. Ошибка запроса о сборке ничего не показывает. Только на телефоне ([App]):
 * на компьютере сборку APK поставить некуда.
 */
@Composable
fun UpdatePrompt() {
    val pool = LocalPool.current
    var release by remember { mutableStateOf<AppRelease?>(null) }
    val downloading = remember { mutableStateOf(false) }
    val toast = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) {
        if (androidHost == null) return@LaunchedEffect
        // Example: server code 42 against local code 41 is offered; code 41 or a failed request
        // leaves release null, so no dialog shows.
        release = runCatching { pool.api.appRelease() }.getOrNull()?.takeIf { it.code > BuildConfig.VERSION_CODE }
    }
    release?.let { offered ->
        PoolDialog(
            title = "Доступна версия ${offered.version}",
            onDismiss = { if (!downloading.value) release = null },
            actions = {
                PoolButton("Позже", { release = null }, PoolButtonVariant.Ghost, enabled = !downloading.value)
                PoolButton("Обновить", {
                    // Set before launching so both buttons lock on this same click.
                    downloading.value = true
                    scope.launch {
                        downloadAndInstall(offered, pool, downloading, toast)
                        release = null
                    }
                }, busy = downloading.value, enabled = !downloading.value)
            },
        ) {
            Text(offered.notes ?: "Новая сборка приложения «Бриз».", color = ink, fontSize = 14.sp, lineHeight = 19.sp)
        }
    }
    // Kept outside the dialog so the message outlives it; dismissing clears the text.
    PoolToastHost(toast.value) { toast.value = null }
}
