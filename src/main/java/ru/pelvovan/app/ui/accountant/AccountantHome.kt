package ru.pelvovan.app.ui.accountant

import androidx.compose.runtime.Composable
import ru.pelvovan.app.Section
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_receipt

/** Плитки бухгалтерии: «Бухгалтерия» ведёт в кабинет на сайте. */
@Composable
fun accountantSections(): List<Section> = listOf(
    Section("Бухгалтерия", Res.drawable.ic_receipt) { back -> AccountantOfficeScreen(back) },
)
