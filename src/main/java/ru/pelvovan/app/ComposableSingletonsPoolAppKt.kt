/*
 * Holds fixed composable lambdas as single object-level values, so each caller gets the same
 * lambda instance every time. All but the last take a back callback and render one screen with it.
 * The owner screens also build their view model through poolViewModel from the api it supplies.
 * The last value is banner text meant to be placed inside a Column.
 */
package ru.pelvovan.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.ui.accountant.AccountantOfficeScreen
import ru.pelvovan.app.ui.admin.MissingScreen
import ru.pelvovan.app.ui.admin.sections.BlogScreen
import ru.pelvovan.app.ui.client.ClientMemoScreen
import ru.pelvovan.app.ui.common.NotificationsFeedScreen
import ru.pelvovan.app.ui.common.StaffListScreen
import ru.pelvovan.app.ui.owner.OwnerAnalyticsScreen
import ru.pelvovan.app.ui.owner.OwnerAnalyticsViewModel
import ru.pelvovan.app.ui.owner.OwnerShiftsScreen
import ru.pelvovan.app.ui.owner.OwnerShiftsViewModel

internal object `ComposableSingletons$PoolAppKt` {
    internal val staffListContent: @Composable (() -> Unit) -> Unit = { back ->
        StaffListScreen(back)
    }
    internal val missingContent: @Composable (() -> Unit) -> Unit = { back ->
        MissingScreen(null, back)
    }
    /**
     * The factory lambda receives whatever poolViewModel passes in and builds the view model from
     * its api; how long that instance lives is decided by poolViewModel.
     */
    internal val ownerAnalyticsContent: @Composable (() -> Unit) -> Unit = { back ->
        OwnerAnalyticsScreen(poolViewModel { OwnerAnalyticsViewModel(it.api) }, back)
    }
    internal val ownerShiftsContent: @Composable (() -> Unit) -> Unit = { back ->
        OwnerShiftsScreen(poolViewModel { OwnerShiftsViewModel(it.api) }, back)
    }
    internal val notificationsFeedContent: @Composable (() -> Unit) -> Unit = { back ->
        NotificationsFeedScreen(back)
    }
    internal val accountantOfficeContent: @Composable (() -> Unit) -> Unit = { back ->
        AccountantOfficeScreen(back)
    }
    /**
     * Separate value with the same body as notificationsFeedContent, so each call site holds its
     * own instance.
     */
    internal val secondNotificationsFeedContent: @Composable (() -> Unit) -> Unit = { back ->
        NotificationsFeedScreen(back)
    }
    internal val blogContent: @Composable (() -> Unit) -> Unit = { back ->
        BlogScreen(back)
    }
    internal val thirdNotificationsFeedContent: @Composable (() -> Unit) -> Unit = { back ->
        NotificationsFeedScreen(back)
    }
    internal val clientMemoContent: @Composable (() -> Unit) -> Unit = { back ->
        ClientMemoScreen(back)
    }
    /**
     * The ColumnScope receiver means it can only be invoked inside a Column. The text warns that
     * the pool-issued password is still set and points to the «Сменить» button under «Профиль».
     */
    internal val defaultPasswordBannerText: @Composable ColumnScope.() -> Unit = {
        Text("Стоит пароль, выданный бассейном. Пока он стоит, войти под вами может любой, кто знает ваш номер, и приложение дальше не пустит. Откроем «Профиль» — там кнопка «Сменить» в строке «Пароль».", color = ink, fontSize = 14.sp, lineHeight = 19.sp)
    }
}
