package ru.pelvovan.app.ui.admin.sections

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.poolViewModel
import ru.pelvovan.app.ui.admin.AdminViewModel
import ru.pelvovan.app.ui.admin.AthleteCardScreen
import ru.pelvovan.app.ui.common.NotificationsFeedScreen
import ru.pelvovan.app.ui.common.NotificationsFeedViewModel

/**
 * Staff notifications screen: shows the notifications feed, and tapping a conversation
 * opens the athlete card in place of the list.
 */
@Composable
fun StaffNotificationsScreen(viewModel: AdminViewModel, onBack: () -> Unit) {
    val st by viewModel.state.collectAsStateWithLifecycle()
    val feed = poolViewModel { NotificationsFeedViewModel(it.api) }
    // Открытая снова лента перечитывается (в первый раз её грузит сама модель).
    LaunchedEffect(feed) { if (!feed.state.value.loading) feed.reload() }
    // True while the card this screen opened is on (or loading for) display; cleared on close
    // so notifications opened later in the session still open a card.
    var opened by remember { mutableStateOf(false) }
    // Loading counts as showing, so the card replaces the feed as soon as it is requested.
    val showing = st.card != null || st.cardLoading
    // Keyed on showing: when the card closes, opened resets, so a card opened elsewhere later does
    // not take over this screen.
    LaunchedEffect(showing) {
        if (!showing) opened = false
    }
    // Once a card is open from this screen, show it full-screen in place of the
    // notification list.
    if (opened && showing) {
        st.card?.let { AthleteCardScreen(viewModel = viewModel, card = it) } ?: Loading()
        return
    }
    NotificationsFeedScreen(
        onBack = onBack,
        onOpenAthlete = { id ->
            opened = true
            viewModel.openCard(id)
        },
    )
}
