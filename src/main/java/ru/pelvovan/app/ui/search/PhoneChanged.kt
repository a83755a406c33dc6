package ru.pelvovan.app.ui.search

/** Итог смены номера для входа: [message] — для тоста, [phone] — новый номер. */
data class PhoneChanged(val message: String, val phone: String)
