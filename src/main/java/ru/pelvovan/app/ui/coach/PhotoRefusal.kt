package ru.pelvovan.app.ui.coach

/** Файл не подходит для фото анкеты (тип не из [PHOTO_MIMES]). */
internal class PhotoRefusal : Exception()
