/*
 * Lists the admin sections, each with the Russian title shown on its home-screen tile.
 */
package ru.pelvovan.app.ui.admin.sections

/**
 * Declaration order sets the tile order, since adminSectionTiles maps entries in sequence.
 */
enum class AdminSection(val title: String) {
    Money("Оплаты"),
    Receipts("Квитанции"),
    Sessions("Тренировки"),
    Schedule("Расписание чаши"),
    Questions("Чаты"),
    Notifications("Уведомления"),
    Attention("На обзвон"),
    Events("Мероприятия"),
    Hall("Зал славы"),
    News("Блог"),
    Register("Ведомость за месяц"),
    SickRestorations("Восстановления по больничным"),
    Journal("Журнал действий"),
    ShootConsent("Согласие на съёмку"),
    PoolSettings("Настройки бассейна"),
    Sauna("Сауна"),
}
