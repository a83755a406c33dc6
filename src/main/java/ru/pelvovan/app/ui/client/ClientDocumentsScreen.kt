package ru.pelvovan.app.ui.client

import androidx.compose.ui.text.input.KeyboardType

private const val CERTS_SHOWN = 5

private val ANKETA = listOf(
    AnketaField("child_fio", "ФИО ребёнка", "Фамилия Имя Отчество"),
    AnketaField("child_birth_date", "Дата рождения", "12.03.2020"),
    AnketaField("customer_fio", "ФИО родителя", "Фамилия Имя Отчество"),
    AnketaField("customer_phone", "Телефон родителя", "+7 900 000-00-00", KeyboardType.Phone),
    AnketaField("address_actual", "Адрес", "улица, дом, квартира"),
)

private val CONTRACT = listOf(
    AnketaField("passport_series", "Паспорт: серия", "6900", KeyboardType.Number),
    AnketaField("passport_number", "Паспорт: номер", "123456", KeyboardType.Number),
    AnketaField("passport_issued", "Кем и когда выдан", "УМВД по Энской области, 12.03.2015"),
    AnketaField("address_registered", "Адрес регистрации", "как в паспорте"),
    AnketaField("customer_email", "Электронная почта", "client@mail.example", KeyboardType.Email),
)

private val FAMILY = listOf(
    AnketaField("school", "Место учёбы, класс", "школа 12, 3 «б»"),
    AnketaField("child_phone", "Телефон ребёнка (если есть)", "+7 900 000-00-00", KeyboardType.Phone),
    AnketaField("father", "Отец, ФИО", "Фамилия Имя Отчество"),
    AnketaField("father_work", "Отец: место работы, должность, телефон", "—"),
    AnketaField("mother", "Мать, ФИО", "Фамилия Имя Отчество"),
    AnketaField("mother_work", "Мать: место работы, должность, телефон", "—"),
)

private val CUSTOMER_ROLES = listOf("Мать", "Отец", "Другой законный представитель")
private val PROGRAMS = listOf("плавание", "плавание в ластах", "синхронное плавание")
private val SOURCES = listOf("Интернет", "Телевидение", "Радио", "2гис", "Знакомые", "Другое")

/**
 * Any program other than the two listed ones, including unknown values, gets the label "плавание".
 */
fun programLabel(program: String): String = when (program) {
    "плавание в ластах" -> "в ластах"
    "синхронное плавание" -> "синхронное"
    else -> "плавание"
}

/** Телефон в виде `+7-XXX-XXX-XX-XX`; неполные группы отбрасываются. */
private fun phoneStored(digits: String): String {
    // Empty input returns an empty string rather than a bare "+7".
    if (digits.isEmpty()) return ""
    // Digits after the tenth fall into no group and are dropped.
    val groups = listOf(
        digits.take(3),
        digits.drop(3).take(3),
        digits.drop(6).take(2),
        digits.drop(8).take(2),
    )
    // Only empty groups are filtered out, so a partial group is kept. For example, digits "90012"
    // give "+7-900-12", and "9001234567" gives "+7-900-123-45-67".
    return "+7" + groups.filter { it.isNotEmpty() }.joinToString("") { "-$it" }
}
