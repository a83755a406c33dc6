/*
 * Renders the sauna booking admin screen: a scrolling list with a header and a two-option segment,
 * followed by a load error, a month calendar or the selected day's slot grid, plus a floating
 * button that files a booking request. State flows one way from SaunaViewModel's state flow into
 * the composables, and user actions go back as view model calls such as selectDate, moveMonth,
 * toggleAdvance and requestSlot. The selected segment index lives only in this screen, so leaving
 * the slots for the calendar updates both the local tab and the model. CalendarBlock draws the
 * calendar tab with its month navigation.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.ScreenHeader

@Composable
fun SaunaScreen(onBack: () -> Unit) {
    val model: SaunaViewModel = hiltViewModel()
    val state by model.state.collectAsStateWithLifecycle()

    // Index 1 in the segment list below is the requests option, and it counts as visible only
    // while at least one request waits: waiting = 3 enables it and adds the count to its label,
    // while waiting = 0 disables it.
    val requestsTab = 1
    val requestsVisible = state.waiting > 0

    // The tab index survives configuration changes through rememberSaveable; 0 is the calendar,
    // and any other value shows the selected day's slots.
    var tab by rememberSaveable { mutableStateOf(0) }
    val listState = rememberLazyListState()
    val initialUpdate = tab == requestsTab && requestsVisible
    // The effect runs again whenever requestsVisible changes. When requests start waiting and
    // another tab is showing, it switches to requestsTab once; if requestsTab is already showing,
    // initialUpdate is true and the effect does nothing.
    LaunchedEffect(requestsVisible) {
        if (requestsVisible && !initialUpdate) tab = requestsTab
    }

    val scope = rememberCoroutineScope()
    var creating by remember { mutableStateOf(false) }

    Box(Modifier.fillMaxSize()) {
        // The list fills the Box and the button is drawn over it at the bottom end; the 96.dp of
        // bottom content padding lets the last item scroll out from under that button.
        LazyColumn(
            modifier = Modifier.fillMaxSize().testTag("sauna.screen"),
            contentPadding = PaddingValues(bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            state = listState,
        ) {
            item {
                Column(
                    Modifier.Companion.padding(horizontal = PoolScreenPadding),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Companion.Start,
                ) {
                    ScreenHeader(
                        title = "Сауна",
                        meta = if (state.waiting > 0) "заявок ждут ответа: ${state.waiting}" else "бронирование",
                        onBack = onBack,
                    )
                    val tabs = listOf(
                        "Календарь",
                        if (state.waiting > 0) "Заявки · ${state.waiting}" else "Заявки",
                    )
                    // enabledAt blocks the requests option while nothing waits, and onSelect
                    // writes the chosen index straight into the saved tab.
                    PoolSegment(
                        options = tabs,
                        selectedIndex = tab,
                        onSelect = { index -> tab = index },
                        enabledAt = { index -> index != requestsTab || state.waiting > 0 },
                    )
                    Spacer(Modifier.Companion.height(8.dp))
                }
            }

            val saunaError = state.error
            // An error replaces both tab bodies, but the header and segment stay so the user can
            // still go back; onRetry hands recovery to the view model.
            if (saunaError != null
               ) {
                item("sauna-error") {
                    ErrorState(
                        title = "Сауна не загрузилась",
                        text = state.error ?: "Попробуйте ещё раз.",
                        onRetry = model::retry,
                    )
                }
            } else {
                val saunaTab = tab
                val saunaCalendarTab = saunaTab == 0
                if (saunaCalendarTab) {
                    item("sauna-calendar") { CalendarBlock(state, model) }
                } else {
                    val saunaSelectedDate = state.selectedDate
                    val hasSaunaSelectedDate = saunaSelectedDate != null
                    // Without a selected date, the non-calendar tab shows only the header.
                    if (hasSaunaSelectedDate) {
                        val saunaDate = saunaSelectedDate
                        // Both keys embed the date, so they never collide with each other.
                        // Choosing another day produces new keys, which makes the lazy list
                        // discard any state remembered inside the old items.
                        item("sauna-$saunaDate") {
                            // The action resets the local tab as well as calling
                            // selectCalendarTab, because the tab index is held here and not read
                            // back from the model.
                            SaunaSubHead(
                                title = state.selectedDateLabel,
                                action = "календарь",
                                onAction = {
                                    tab = 0
                                    model.selectCalendarTab()
                                },
                            )
                        }
                        item("sauna-slots-${saunaDate}") {
                            // appearAt returns DEFAULT_BOOK_minutesES when its flag is true and
                            // DEFAULT_MINUTES otherwise; onRequest passes the variant, slot and
                            // length unchanged to requestSlot.
                            SlotsGrid(
                                slots = state.slots,
                                busy = state.busy,
                                advancedIds = state.advancedIds,
                                onToggleAdvance = model::toggleAdvance,
                                onRequest = { loadVariant, saunaSlot, minutes ->
                                    model.requestSlot(loadVariant, saunaSlot, minutes)
                                },
                                onAskNote = model::askNote,
                                testTagPrefix = "sauna",
                                appearAt = { loadVariant -> if (loadVariant) DEFAULT_BOOK_minutesES else DEFAULT_MINUTES },
                            )
                        }
                    }
                }
            }
        }

        FloatingActionButton(
            onClick = {
                if (!creating) {
                    // creating blocks further taps until this coroutine finishes, and the finally
                    // block clears it even if requestSlot throws or the coroutine is cancelled, so
                    // the button does not stay locked after a failure.
                    scope.launch {
                        creating = true
                        try {
                            // Uses the first staff entry, or builds a variant from state.auth's
                            // staffId and userName when the list is empty; the request starts at
                            // BOOK_minutesES and lasts DEFAULT_BOOK_minutesES.
                            val variant = state.staff.firstOrNull()
                                ?: StaffVariant(staffId = state.auth.staffId, name = state.auth.userName)
                            val minutes = BOOK_minutesES
                            val duration = DEFAULT_BOOK_minutesES
                            model.requestSlot(
                                variant = variant,
                                startMinute = minutes,
                                minutesES = duration,
                            )
                        }
                        finally {
                            creating = false
                        }
                    }
                }
            },
            modifier = Modifier
                .align(Alignment.Companion.BottomEnd)
                .padding(end = 16.dp, bottom = 16.dp),
            containerColor = BdAccent,
            contentColor = BdIvory,
        ) {
            Icon(Icons.Outlined.Add, contentDescription = "Создать")
        }
    }
}

/**
 * Draws the calendar tab: the grid receives the month, the current selection, the available dates
 * as help and today's date, and tapping a day calls selectDate.
 */
@Composable
private fun CalendarBlock(state: SaunaState, model: SaunaViewModel) {
    Column {
        val monthStart = state.monthStart
        CalendarGrid(
            monthStart = monthStart,
            selectedDate = state.selectedDate,
            help = state.availableCalendarDates,
            todayDate = state.todayDate,
            onSelect = model::selectDate,
        )
        // The right-aligned pair of buttons steps the month back or forward by one through
        // moveMonth; the month shown comes back through state.monthStart on the next state
        // emission.
        Row(
            Modifier.Companion
                .padding(horizontal = PoolScreenPadding)
                .padding(top = 10.dp),
            horizontalArrangement = Arrangement.End,
        ) {
            GhostButton(small = true,
                onClick = { model.moveMonth(-1) },) { Text("← назад") }
            Spacer(Modifier.Companion.width(4.dp))
            GhostButton(small = true,
                onClick = { model.moveMonth(1) },) { Text("вперёд →") }
        }
    }
}
