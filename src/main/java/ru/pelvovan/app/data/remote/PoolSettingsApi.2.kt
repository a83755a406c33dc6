package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.put
import io.ktor.client.request.setBody

// Suspending helpers that send PUT requests to save the pool checklist, rules and water settings.
suspend fun ApiService.savePoolChecklist(value: PoolChecklistForm) = client.put("pool-settings/pool_checklist") { setBody(PoolChecklistBody(value)) }.body<PoolOk>()
suspend fun ApiService.savePoolRules(value: PoolRulesForm) = client.put("pool-settings/pool_rules") { setBody(PoolRulesBody(value)) }.body<PoolOk>()
/**
 * The temperature goes out as the given String, and the reply decodes as PoolWaterResponse rather
 * than PoolOk.
 */
suspend fun ApiService.savePoolWater(tempC: String) = client.put("pool-settings/water") { setBody(PoolWaterBody(tempC)) }.body<PoolWaterResponse>()
