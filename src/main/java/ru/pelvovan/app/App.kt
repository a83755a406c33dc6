package ru.pelvovan.app

import android.app.Application
import java.io.File
import ru.pelvovan.app.work.keepShiftPrefetchScheduled

/**
 * Приложение на телефоне: создаёт [container] один раз при старте процесса и ставит
 * периодический прогрев кеша смен.
 */
class App : Application() {
    lateinit var container: PoolContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = PoolContainer(File(filesDir, "session.preferences_pb").path)
        androidHost = this
        keepShiftPrefetchScheduled(this)
    }
}

/** Приложение на телефоне, если программа запущена там ([App]); на компьютере null. */
@Volatile
internal var androidHost: Any? = null
