package ru.pelvovan.app.ui.admin

import androidx.compose.ui.text.input.KeyboardType

// Reference data for the athlete document screen: customer roles, programs and
// acquisition sources, the grouped document fields, the derived set of document keys
// and the contract key pairs.

private val CUSTOMER_ROLES = listOf(
    "Мать",
    "Отец",
    "Другой законный представитель",
)

private val PROGRAMS = listOf(
    "плавание",
    "плавание в ластах",
    "синхронное плавание",
)

/**
 * The last entry must match the literal compared in the visibleIf of "source_note" exactly. If
 * either is renamed alone, the note field never shows.
 */
private val SOURCES = listOf(
    "Интернет",
    "Телевидение",
    "Радио",
    "2гис",
    "Знакомые",
    "Другое",
)

/**
 * Group titles map to their fields in list order. Keys must be unique across all groups: DOC_KEYS
 * goes through toSet, so a duplicate key would be merged silently instead of failing.
 */
private val DOC_GROUPS: List<Pair<String, List<DocField>>> = listOf(
    "Ребёнок" to listOf(
        DocField("child_last_name", "Фамилия"),
        DocField("child_first_name", "Имя"),
        DocField("child_middle_name", "Отчество"),
        DocField("child_birth_date", "Дата рождения", date = true),
        DocField("child_address", "Адрес проживания", placeholder = "улица, дом, квартира"),
        DocField("school", "Место учёбы, класс"),
        DocField("child_phone", "Телефон ребёнка (если есть)", phone = true),
    ),
    "Заказчик — тот, кто подписывает" to listOf(
        DocField("customer_fio", "ФИО полностью", placeholder = "Фамилия Имя Отчество"),
        DocField("customer_status", "Кем приходится ребёнку", options = CUSTOMER_ROLES),
        DocField("customer_phone", "Телефон", phone = true),
        DocField(
            "customer_email", "Электронная почта",
            placeholder = "name@mail.ru", keyboardType = KeyboardType.Email,
        ),
        DocField(
            "passport_series", "Паспорт: серия",
            placeholder = "6900", keyboardType = KeyboardType.Number,
        ),
        DocField(
            "passport_number", "Паспорт: номер",
            placeholder = "123456", keyboardType = KeyboardType.Number,
        ),
        DocField(
            "passport_issued", "Кем и когда выдан",
            placeholder = "УМВД по Энской области, 12.03.2015",
        ),
        DocField("address_registered", "Адрес регистрации", placeholder = "как в паспорте"),
        DocField("address_actual", "Адрес фактический"),
    ),
    "Родители — для анкеты" to listOf(
        DocField("father", "Отец, ФИО"),
        DocField("father_work", "Отец: место работы, должность, телефон"),
        DocField("mother", "Мать, ФИО"),
        DocField("mother_work", "Мать: место работы, должность, телефон"),
        DocField("source_kind", "Откуда узнали о нас", options = SOURCES),
        // shown only when the source is "Другое"
        DocField(
            "source_note", "Другое — что именно",
            visibleIf = { it["source_kind"] == "Другое" },
        ),
    ),
    "Договор" to listOf(
        DocField("program", "Программа", options = PROGRAMS),
        DocField(
            "lessons_per_month", "Тренировок в месяц",
            hint = "по расписанию группы: 2 раза в неделю — 8, иначе 12",
        ),
        DocField("start_day", "Действует с: день", keyboardType = KeyboardType.Number),
        DocField("start_month", "месяц"),
        DocField("start_year", "год", keyboardType = KeyboardType.Number),
        DocField("end_day", "по: день", keyboardType = KeyboardType.Number),
        DocField("end_month", "месяц"),
        DocField("end_year", "год", keyboardType = KeyboardType.Number),
        DocField("amount", "Сумма в месяц, ₽", keyboardType = KeyboardType.Number),
    ),
)

// every field key of all groups plus the personal-data consent flag
internal val DOC_KEYS: Set<String> =
    DOC_GROUPS.flatMap { (_, fields) -> fields.map { it.key } }.toSet() + "consent_pd"

/**
 * Each key here is taken from DOC_GROUPS, so it is also in DOC_KEYS. Renaming a field key there
 * means renaming it here too, or the pair points at a key no field fills. The second element is
 * the readable name for that key.
 */
private val CONTRACT_KEYS: List<Pair<String, String>> = listOf(
    "customer_fio" to "ФИО заказчика",
    "passport_series" to "серия паспорта",
    "passport_number" to "номер паспорта",
    "passport_issued" to "кем выдан паспорт",
    "address_registered" to "адрес регистрации",
    "child_birth_date" to "дата рождения ребёнка",
)
