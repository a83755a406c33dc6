package ru.pelvovan.app.ui.admin

import ru.pelvovan.app.data.remote.PoolRequest

/** Ответ тренеру по сообщению о пропуске: заявка, исход и (для перевода) новая группа. */
data class AbsenceAnswerAsk(val request: PoolRequest, val outcome: String, val toGroup: String? = null)
