package ru.pelvovan.app
// TEMP (uncommitted): lets core/design/Components.kt compile while iterating.
fun openUrl(url: String) {}
