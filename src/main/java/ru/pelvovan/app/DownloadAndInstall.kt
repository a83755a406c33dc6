package ru.pelvovan.app

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.AppRelease

private suspend fun downloadAndInstall(
    release: AppRelease,
    pool: PoolContainer,
    downloading: MutableState<Boolean>,
    toast: MutableState<String?>,
) {
    // Any failure while fetching the build becomes null, so it ends in the failure toast instead
    // of throwing.
    val apk = runCatching { pool.api.appApk() }.getOrNull()
    // The downloading flag is cleared whether or not the fetch succeeded.
    setDownloading(downloading, false)
    // A release without a version is labelled "новая".
    val started = apk?.let { installApk(it, release.version ?: "новая") } ?: false
    setToast(
        toast,
        if (started) "Подтвердите установку" else "Не удалось скачать сборку. Попробуйте позже.",
    )
}
