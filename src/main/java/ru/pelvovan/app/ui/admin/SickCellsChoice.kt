package ru.pelvovan.app.ui.admin

/** Выбор в клетках больничного: суммы по месяцам и то, что стояло в клетках, когда их правили. */
data class SickCellsChoice(val amounts: Map<String, Double>, val seen: Map<String, Double>)
