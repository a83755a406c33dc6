package ru.pelvovan.app.ui.coach

// Rethrows the given throwable unchanged, typed as T for the caller.
@Suppress("UNCHECKED_CAST")
private fun <T : Throwable> rethrow(t: Throwable): T = throw t
