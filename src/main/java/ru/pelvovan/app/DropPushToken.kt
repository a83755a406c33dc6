package ru.pelvovan.app

import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.push.removePushToken

/** Снимает push-токен этого устройства с сервера (при выходе и удалении аккаунта). */
suspend fun dropPushToken(api: ApiService) = removePushToken(api)
