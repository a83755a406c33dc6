package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.core.design.foldYo
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.MoneyReceipt
import ru.pelvovan.app.data.remote.MoneyReceiptsAuto
import ru.pelvovan.app.data.remote.PoolRequest
import ru.pelvovan.app.ui.admin.kidFullName
import ru.pelvovan.app.ui.admin.kidNoAsked
import ru.pelvovan.app.ui.admin.kidNoQuery

/**
 * Only the first seven characters of today() are kept. The lists below split items: issued ones
 * have an id, and unissued ones not before start fall into waiting or paidNoReceipt by paid sum.
 */
data class ReceiptsState(
    val month: String = today().take(7),
    val loading: Boolean = true,
    val error: String? = null,
    val message: String? = null,
    val items: List<MoneyReceipt> = emptyList(),
    val disputes: List<PoolRequest> = emptyList(),
    val query: String = "",
    val busy: Boolean = false,
    val viewing: ViewedFile? = null,
    // состояние автоматического оформления чеков; null — статуса нет
    val auto: MoneyReceiptsAuto? = null,
) {
    /** Уже оформленные чеки (есть id). */
    val issued: List<MoneyReceipt> get() = items.filter { it.id != null }

    /** Автоматика известна, но выключена. */
    val autoPaused: Boolean get() = auto != null && !auto.enabled

    /** Оформленные, но ещё не распечатанные чеки. */
    val fresh: List<MoneyReceipt>
        get() = issued.filter { it.printedAt == null }

    /** Чека нет и оплаты ещё нет. */
    val waiting: List<MoneyReceipt>
        get() = items.filter {
            // Zero and negative sums count as unpaid, so this is the exact complement of
            // paidNoReceipt.
            it.id == null && !it.isBeforeStart && paidSum(it) <= 0.0
        }

    /** Оплата пришла (сумма больше нуля), но чека ещё нет. */
    val paidNoReceipt: List<MoneyReceipt>
        get() = items.filter {
            it.id == null && !it.isBeforeStart && paidSum(it) > 0.0
        }

    /** Записи, отмеченные как относящиеся ко времени до старта. */
    val beforeStart: List<MoneyReceipt>
        get() = items.filter { it.isBeforeStart }

    /** Список под строкой поиска: по ФИО, контакту и группе (е/ё не различаются,
     *  с отчеством и без) или по лицевому счёту. */
    val shown: List<MoneyReceipt>
        get() {
            // Whitespace-only input counts as empty. Folding е/ё makes a query with ё match a name
            // stored with е.
            val q = query.trim().foldYo()
            if (q.isEmpty()) return items
            // явно запрошенный номер — только точное совпадение счёта
            kidNoAsked(query)?.let { no ->
                return items.filter { it.accountNo?.toString() == no }
            }
            // пятизначное число может оказаться номером счёта
            val digits = kidNoQuery(query).takeIf { it.length == 5 && it.all(Char::isDigit) }
            // A five-digit query still matches names. It also matches an account, so both kinds of
            // hit are shown.
            return items.filter {
                // Two joins because a query spanning name and contact matches only without the
                // middle name.
                listOfNotNull(it.athleteName, it.contactName, it.groupName)
                    .joinToString(" ").foldYo().contains(q) ||
                    // то же, но с отчеством спортсмена
                    listOfNotNull(it.athleteName, it.athleteMiddleName, it.contactName, it.groupName)
                        .joinToString(" ").foldYo().contains(q) ||
                    (digits != null && it.accountNo?.toString() == digits)
            }
        }
}

/** До начала занятий в группе — квитанции ещё нет. */
internal val MoneyReceipt.isBeforeStart: Boolean get() = beforeStart

internal val MoneyReceipt.fullName: String get() = kidFullName(athleteName, athleteMiddleName)

/** Что пришло за месяц. */
private fun paidSum(row: MoneyReceipt): Double = row.paid
