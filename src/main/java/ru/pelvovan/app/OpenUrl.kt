package ru.pelvovan.app

import java.awt.Desktop
import java.net.URI

/** Открывает ссылку (сайт, tel:, mailto:) в приложении системы; если открыть нечем — ничего не делает. */
fun openUrl(url: String) {
    runCatching { Desktop.getDesktop().browse(URI(url)) }
}
