package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Строка «за какой месяц» у ребёнка в опознанном платеже; tone — over, wait или пусто. */
@Serializable
data class MoneyRecognizedMonth(val words: String = "", val tone: String? = null)
