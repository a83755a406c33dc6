// Stand-in for the pool's API server: `main`, listening on 127.0.0.1 at the port setting.
package ru.pelvovan.server

fun main() {
    val server = PoolServer.start(Settings.port)
    println("[pool-server] stand-in API at ${server.baseUrl} (seed ${Settings.seed})")
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    Thread.currentThread().join()
}
