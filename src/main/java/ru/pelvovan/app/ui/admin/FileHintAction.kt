package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.PoolRequest

/**
 * Открыть вложение заявки: задаём подсказку к просмотру и открываем файл
 * с заголовком «Чек» (или вид заявки с заглавной буквы) · кто прислал.
 */
internal class FileHintAction(
    private val request: PoolRequest,
    private val receipt: Boolean,
    private val viewModel: AdminViewModel,
    private val fileHint: MutableState<String?>,
) : () -> Unit {

    override fun invoke() {
        // Without an attachment nothing happens and the hint keeps its old value.
        val id = request.attachmentId ?: return
        fileHint.value =
            if (receipt) "сумма · дата · получатель — это и есть чек" else "снимок, который прислал клиент"
        // The title is this word plus " · who", e.g. a receipt gives "Чек · " then the sender.
        val what = if (receipt) "Чек" else kindShort(request.kind).replaceFirstChar { it.uppercase() }
        viewModel.openFile(id, "$what · ${request.who}")
    }

}
