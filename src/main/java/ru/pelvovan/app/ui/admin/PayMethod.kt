package ru.pelvovan.app.ui.admin

/** Способ оплаты абонемента: ключ для сервера, название и пояснение. */
data class PayMethod(val key: String, val title: String, val note: String)
