package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.data.remote.EventMember
import ru.pelvovan.app.data.remote.markEventPaid
import ru.pelvovan.app.data.remote.unmarkEventPaid

/** Toggle whether [member] has paid for the event, then refresh the roster. */
fun EventsViewModel.setPaid(
    eventId: String,
    member: EventMember,
    paid: Boolean,
) = perform(
    block = {
        if (paid) markEventPaid(api, eventId, member.athleteId) else unmarkEventPaid(
            api,
            eventId,
            member.athleteId
        )
    },
    rosterId = eventId, // refresh the open roster
    done = null,
)
