package ru.pelvovan.app

/** Версия и платформа сборки для заголовка [POOL_APP_HEADER] и экрана профиля. */
object BuildSettings {
    val appVersion: String = BuildConfig.VERSION_NAME
    val platform: String = "desktop"
}
