/*
 * Defines fixed lazy-list items for the client progress screen: two placeholder texts, one saying
 * there are no trainings yet and one saying there are no requests, plus spacers of 16 and 24 dp.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolScreenPadding

/**
 * Uses the same colour, 14 sp size and 19 sp line height as the requests placeholder; only the
 * vertical padding differs, 4 dp here against 8 dp there.
 */
internal val progressNoTrainingsItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "Тренировок ещё не было — ведомость появится после первой.",
        modifier = Modifier.padding(horizontal = poolScreenPadding, vertical = 4.dp),
        color = neutral700,
        fontSize = 14.sp,
        lineHeight = 19.sp,
    )
}

internal val progressNoRequestsItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "Заявок нет: здесь появятся запись, перевод, спор о квитанции и другие просьбы администратору.",
        modifier = Modifier.padding(horizontal = poolScreenPadding, vertical = 8.dp),
        color = neutral700,
        fontSize = 14.sp,
        lineHeight = 19.sp,
    )
}

/**
 * Each spacer height needs its own value because these lambdas take no parameters, so one fixed
 * lambda cannot serve two heights.
 */
internal val progressSpacer16Item: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(16.dp)) }

internal val progressSpacer24Item: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(24.dp)) }
