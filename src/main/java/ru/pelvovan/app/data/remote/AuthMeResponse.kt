package ru.pelvovan.app.data.remote

/** Ответ GET auth/me. */
typealias AuthMeResponse = Me
