package ru.pelvovan.app

import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.cio.CIO

/** Движок HTTP-клиента для этой платформы. */
fun httpEngine(): HttpClientEngine = CIO.create()
