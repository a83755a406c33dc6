package ru.pelvovan.app.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import ru.pelvovan.app.LocalSearchGo
import ru.pelvovan.app.Section
import ru.pelvovan.app.poolViewModel
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_chat_circle
import ru.pelvovan.app.resources.ic_megaphone
import ru.pelvovan.app.resources.ic_people
import ru.pelvovan.app.resources.ic_swimming_pool
import ru.pelvovan.app.resources.ic_users
import ru.pelvovan.app.ui.coach.CoachAbsenceScreen
import ru.pelvovan.app.ui.coach.CoachViewModel

// Общие разделы: их плитки ставят на домашний экран любой роли.

/** «Уведомления»: лента уведомлений; ответ администратора об ученике открывает «Не ходят» тренера. */
@Composable
fun notificationsSection(): Section {
    val go = LocalSearchGo.current
    lateinit var feed: Section
    feed = Section("Уведомления", Res.drawable.ic_megaphone) { back ->
        val vm = poolViewModel { NotificationsFeedViewModel(it.api) }
        // Открытая снова лента перечитывается (в первый раз её грузит сама модель).
        LaunchedEffect(vm) { if (!vm.state.value.loading) vm.reload() }
        NotificationsFeedScreen(back, onOpenAbsence = {
            go.open(Section("Не ходят", Res.drawable.ic_people, backTo = feed) { toFeed ->
                CoachAbsenceScreen(poolViewModel { CoachViewModel(it.api, it.session, it.marks, it.shifts) }, toFeed)
            })
        })
    }
    return feed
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
