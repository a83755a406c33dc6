package ru.pelvovan.app

/** Выбранный пользователем файл: имя, MIME-тип и байты. */
class PickedFile(val name: String, val mime: String, val bytes: ByteArray)
