package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.post
import io.ktor.client.request.setBody

/** Превью эффекта закрытия (без записи). */
suspend fun ApiService.previewPoolClosure(body: PoolClosureRequest): PoolClosurePreview =
    client.post("pool-settings/closures/preview") { setBody(body) }.body()

/** Закрыть бассейн; возвращает id записи для отмены. */
suspend fun ApiService.closePool(body: PoolClosureRequest): PoolClosureCreated =
    client.post("pool-settings/closures") { setBody(body) }.body()

/** Отменить закрытие. */
suspend fun ApiService.reopenPool(closureId: String): PoolOk =
    client.delete("pool-settings/closures/$closureId").body()
