/*
 * Holds the immutable state of the parent's cabinet, which ClientViewModel publishes through a
 * StateFlow and replaces with a fresh copy on every change, so screens only read these values.
 * Per-child data (info, history, plans) lives in maps keyed by athlete id, and per-file data lives
 * in maps keyed by file or cover id. Forms such as DocumentsForm and FixForm are nullable: null
 * means the form is closed, and the view model also drops a late server reply when its form is
 * gone. The loading, busy and failed flags pair with the lists they describe, so a screen can tell
 * "still loading" from "loaded but empty" or "failed". The enums and small records after the main
 * state describe certificate kinds, inbox rows, questionnaire fields and chat lines.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.input.KeyboardType
import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.AwardsResponse
import ru.pelvovan.app.data.remote.CertEstimate
import ru.pelvovan.app.data.remote.Certificate
import ru.pelvovan.app.data.remote.EventItem
import ru.pelvovan.app.data.remote.GuardianInviteCreated
import ru.pelvovan.app.data.remote.GuardiansResponse
import ru.pelvovan.app.data.remote.HallTitle
import ru.pelvovan.app.data.remote.MakeupCredit
import ru.pelvovan.app.data.remote.MediaPost
import ru.pelvovan.app.data.remote.NotificationItem
import ru.pelvovan.app.data.remote.PoolRequest
import ru.pelvovan.app.data.remote.RecalcOffers
import ru.pelvovan.app.data.remote.ReceiptItem
import ru.pelvovan.app.data.remote.ReceiptsResponse
import ru.pelvovan.app.data.remote.ReviewCard
import ru.pelvovan.app.data.remote.SecondParentMatch
import ru.pelvovan.app.data.remote.Session
import ru.pelvovan.app.data.remote.Visit
import ru.pelvovan.app.ui.common.StartChoice

/** Состояние кабинета клиента (родителя): дети, входящие и все разделы. */
data class ClientState(
    val loading: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
    val athletes: List<Athlete> = emptyList(),
    val selected: Athlete? = null,
    /** Справки, отработки, перерасчёты и квитанции по id ребёнка. */
    val info: Map<String, AthleteInfo> = emptyMap(),
    val requests: List<PoolRequest> = emptyList(),
    val visits: List<Visit> = emptyList(),
    val history: Map<String, List<Visit>> = emptyMap(),
    val makeupSlots: List<Session>? = null,
    val reviews: List<ReviewCard> = emptyList(),
    val groups: List<ru.pelvovan.app.data.remote.Group> = emptyList(),
    val plans: Map<String, List<ru.pelvovan.app.data.remote.GroupSlot>> = emptyMap(),
    val viewing: ViewedFile? = null,
    // Уведомления и переписка.
    val notifications: List<NotificationItem> = emptyList(),
    val chat: List<ChatLine> = emptyList(),
    val chatKind: String = "office",
    val askSent: Boolean = false,
    // Успехи.
    val awards: AwardsResponse? = null,
    val awardsLoading: Boolean = false,
    val awardsFailed: Boolean = false,
    val hall: List<HallTitle> = emptyList(),
    // Мероприятия.
    val events: List<EventItem> = emptyList(),
    val eventsLoading: Boolean = false,
    val eventCovers: Map<String, ImageBitmap?> = emptyMap(),
    // Фото и видео.
    val media: List<MediaPost> = emptyList(),
    val mediaLoading: Boolean = false,
    val mediaFailed: Boolean = false,
    val mediaSaving: Boolean = false,
    val mediaThumbs: Map<String, ImageBitmap?> = emptyMap(),
    val mediaHiding: Set<String> = emptySet(),
    val playing: MediaPlayback? = null,
    val viewingPostId: String? = null,
    // Документы, анкета, справки.
    val documents: DocumentsForm? = null,
    val submitting: Boolean = false,
    val savedNotice: String? = null,
    val sendingFile: Boolean = false,
    val fileSent: Boolean = false,
    val certEstimate: CertEstimate? = null,
    val fix: FixForm? = null,
    val photoConsentAsk: List<Athlete>? = null,
    val photoConsentBusy: Boolean = false,
    // Второй родитель.
    val guardians: GuardiansResponse? = null,
    val guardianBusy: Boolean = false,
    val guardianLinks: Map<String, GuardianInviteCreated> = emptyMap(),
    val guardianLinkShown: GuardianInviteCreated? = null,
    val askAccessFor: AccessAsk? = null,
) {
    // Looks the child up by id in info. A child with no entry yet, for example before refresh has
    // finished loading per-child data, gets an empty AthleteInfo with empty lists, no recalc
    // offers and default receipts, so callers never deal with null.
    fun infoOf(athlete: Athlete): AthleteInfo = info[athlete.id] ?: AthleteInfo()
}

/** Справки, отработки, перерасчёты и квитанции одного ребёнка. */
data class AthleteInfo(
    val certificates: List<Certificate> = emptyList(),
    val makeups: List<MakeupCredit> = emptyList(),
    val recalc: RecalcOffers? = null,
    val receipts: ReceiptsResponse = ReceiptsResponse(),
)

/** Строка переписки с администратором. */
data class ChatLine(val id: String, val text: String, val mine: Boolean, val createdAt: String?)

/** Заявка ждёт второго родителя: ребёнок уже записан другим родителем. */
data class AccessAsk(val requestId: String, val match: SecondParentMatch)

/** Поле анкеты: ключ, подпись, подсказка и клавиатура. */
data class AnketaField(
    val key: String,
    val label: String,
    val placeholder: String,
    val keyboard: KeyboardType = KeyboardType.Text,
)

/** Документ из анкеты: ключ и название. */
data class DocKind(val key: String, val label: String)

/** Отчёт о сохранённой анкете. */
data class SavedReport(val lines: List<String>, val warnings: List<String>)

/** Открытая анкета ребёнка. */
data class DocumentsForm(
    val athleteId: String,
    val athleteName: String = "",
    val loading: Boolean = true,
    val saving: Boolean = false,
    val values: Map<String, String> = emptyMap(),
    val baseline: Map<String, String> = emptyMap(),
    val updatedAt: String = "",
    val isSaved: Boolean = false,
    val canSubmit: Boolean = false,
    val guarded: Boolean = false,
    val kinds: List<DocKind> = emptyList(),
    val jumpToAnketa: Boolean = false,
    val savedNow: Boolean = false,
    val savedReport: SavedReport? = null,
) {
    /**
     * Unsaved changes are found by comparing the values map with the baseline map by content, not
     * by identity. Editing a field and then typing its old value back makes the form clean again.
     * ClientViewModel sets baseline equal to values on load and to the saved snapshot after a
     * save. submitRequest sends the form along only while this is true.
     */
    val dirty: Boolean get() = values != baseline
}

/** Форма исправления возвращённой заявки. */
data class FixForm(
    val requestId: String,
    val kind: String,
    val athleteId: String,
    val note: String? = null,
    val guarded: Boolean = false,
    val enrolled: Boolean = false,
    val firstName: String = "",
    val lastName: String = "",
    val middleName: String = "",
    val initialMiddleName: String = "",
    val birthDate: String = "",
    val initialBirthDate: String = "",
    val year: String = "",
    val initialYear: String = "",
    val groupId: String? = null,
    val initialGroupId: String? = null,
    val start: StartChoice = StartChoice(),
    val initialStart: String? = null,
    val groups: List<ru.pelvovan.app.data.remote.Group> = emptyList(),
    val docFilled: Boolean = false,
    val prefilling: Boolean = true,
    val tutorLastName: String? = null,
    val tutorFirstName: String? = null,
    val sending: Boolean = false,
    val error: String? = null,
    val sendAgain: Boolean = false,
)

/** Вид справки. */
enum class CertKind(val key: String, val title: String, val about: String, val needsPeriod: Boolean = false) {
    /**
     * Only SICK_LEAVE sets needsPeriod, so it is the one kind tied to a date range. The other two
     * keep the default false.
     */
    ENTEROBIASIS("enterobiasis", "Энтеробиоз", "Соскоб на энтеробиоз: действует 3 месяца."),
    CLEARANCE("clearance", "Группа здоровья", "Справка о группе здоровья от педиатра."),
    SICK_LEAVE("sick_leave", "Больничный", "Справка о болезни: пропуски за эти дни пересчитают.", needsPeriod = true),
}

/** Что лежит во «Входящих» клиента. */
enum class InboxKind { CertMissing, CertExpiring, Receipt, Returned, Makeup, Recalc }

/** Строка «Входящих»: что сделать и по какому ребёнку. */
data class InboxItem(
    val kind: InboxKind,
    val title: String,
    val subtitle: String? = null,
    val athlete: Athlete? = null,
    val receipt: ReceiptItem? = null,
    val disputed: Boolean = false,
)
