package ru.pelvovan.app.ui.admin.sections

/**
 * Сохранить: выполняем [call] и в случае успеха возвращаем [done].
 */
suspend fun saveAndReturn(call: suspend () -> Unit, done: String): String {
    // If call throws, the exception propagates and done is never returned.
    call()
    return done
}
