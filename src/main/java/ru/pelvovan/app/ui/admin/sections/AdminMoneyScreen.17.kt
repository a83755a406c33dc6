package ru.pelvovan.app.ui.admin.sections

// Rethrows the given throwable as is, without wrapping it.
@kotlin.jvm.Throws(Throwable::class)
private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException = throw thrown
