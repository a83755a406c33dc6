package ru.pelvovan.app.ui.admin.sections

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ru.pelvovan.app.PoolContainer
import ru.pelvovan.app.TestPool
import ru.pelvovan.app.TestPool.signIn

/** A program container signed in as the seeded [role]. */
internal fun signedIn(role: String = "admin"): PoolContainer = TestPool.newPool().also { runBlocking { it.signIn(role) } }

/** The first state that passes [test], waiting up to ten seconds. */
internal fun <T> StateFlow<T>.await(test: (T) -> Boolean): T = runBlocking { withTimeout(10_000) { first(test) } }
