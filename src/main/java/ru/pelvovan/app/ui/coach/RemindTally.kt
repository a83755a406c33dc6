package ru.pelvovan.app.ui.coach

/** Итог напоминаний одного типа: сколько ушло и скольким сегодня уже напоминали. */
data class RemindTally(val sent: Int = 0, val already: Int = 0)
