package ru.pelvovan.app

import androidx.compose.runtime.MutableState

/**
 * Отдать скачанную сборку [bytes] (версия [version]) установщику системы телефона.
 * true — установщик запущен. На компьютере APK не ставится: false.
 */
fun installApk(bytes: ByteArray, version: String): Boolean =
    androidHost?.let { AndroidHost.installApk(it, bytes, version) } ?: false

internal fun setDownloading(downloading: MutableState<Boolean>, value: Boolean) { downloading.value = value }

internal fun setToast(toast: MutableState<String?>, value: String?) { toast.value = value }
