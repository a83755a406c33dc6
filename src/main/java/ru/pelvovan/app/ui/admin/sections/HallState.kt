package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.data.remote.HallBoard
import ru.pelvovan.app.data.remote.HallCandidate

/** «Зал славы»: доска сезона, правила, кандидаты по номинациям и открытый CSV. */
data class HallState(
    val loading: Boolean = true,
    val board: HallBoard? = null,
    val rules: String? = null,
    val candidates: List<HallCandidate> = emptyList(),
    // Коды номинаций, чьи кандидаты грузятся или не загрузились.
    val candidatesLoading: Set<String> = emptySet(),
    val candidatesFailed: Set<String> = emptySet(),
    val viewing: ViewedFile? = null,
    val message: String? = null,
    val error: String? = null,
)
