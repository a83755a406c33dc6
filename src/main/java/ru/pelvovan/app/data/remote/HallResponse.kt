/*
 * Reply listing HallTitle entries, empty when the key is missing.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class HallResponse(val titles: List<HallTitle> = emptyList())
