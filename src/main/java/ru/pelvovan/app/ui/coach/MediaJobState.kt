package ru.pelvovan.app.ui.coach

/** Состояние задания отправки: идёт или упало (тогда его можно повторить). */
enum class MediaJobState { Sending, Failed }
