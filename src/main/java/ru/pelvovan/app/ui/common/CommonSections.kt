package ru.pelvovan.app.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import ru.pelvovan.app.Section
import ru.pelvovan.app.poolViewModel
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_chat_circle
import ru.pelvovan.app.resources.ic_megaphone
import ru.pelvovan.app.resources.ic_swimming_pool
import ru.pelvovan.app.resources.ic_users

// Общие разделы: их плитки ставят на домашний экран любой роли.

/** «Уведомления»: лента уведомлений. */
@Composable
fun notificationsSection(): Section = Section("Уведомления", Res.drawable.ic_megaphone) { back ->
    NotificationsFeedScreen(back)
}

/** «Тренеры»: контакты штата. */
@Composable
fun staffListSection(): Section = Section("Тренеры", Res.drawable.ic_users) { back ->
    StaffListScreen(back)
}

/** «Общий чат тренеров». */
@Composable
fun teamRoomSection(): Section = Section("Общий чат тренеров", Res.drawable.ic_chat_circle) { back ->
    val vm = poolViewModel { TeamRoomViewModel(it.api) }
    val room by vm.room.collectAsState()
    LaunchedEffect(Unit) { vm.load() }
    TeamRoomScreen(room, "", back, vm::load, vm::send, vm::sentSeen, vm::clear)
}

/** «Бассейн»: контакты, абонемент, группы и тренеры. */
@Composable
fun poolInfoSection(): Section = Section("Бассейн", Res.drawable.ic_swimming_pool) { back ->
    PoolInfoScreen(back)
}
