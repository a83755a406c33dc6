/*
 * Carries a pool request with an optional note, first-month choice and family user id; message
 * defaults to empty.
 */
package ru.pelvovan.app.ui.admin

import ru.pelvovan.app.data.remote.FirstMonthChoice
import ru.pelvovan.app.data.remote.PoolRequest

data class TwinRetry(
    val request: PoolRequest,
    val note: String? = null,
    val firstMonth: FirstMonthChoice? = null,
    val familyUserId: String? = null,
    val message: String = "",
)
