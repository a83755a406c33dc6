package ru.pelvovan.app.ui.admin

import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.data.remote.AthleteCard
import ru.pelvovan.app.data.remote.Certificate
import ru.pelvovan.app.data.remote.ClientRow
import ru.pelvovan.app.data.remote.FirstMonthFacts
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.GroupMember
import ru.pelvovan.app.data.remote.LanesShortDetails
import ru.pelvovan.app.data.remote.MissingRow
import ru.pelvovan.app.data.remote.OverlapAsk
import ru.pelvovan.app.data.remote.PasswordReset
import ru.pelvovan.app.data.remote.PoolRequest
import ru.pelvovan.app.data.remote.Session
import ru.pelvovan.app.data.remote.StaffCertificate
import ru.pelvovan.app.data.remote.StaffMember
import ru.pelvovan.app.data.remote.StartDateFacts
import ru.pelvovan.app.data.remote.SubscriptionPrice
import ru.pelvovan.app.data.remote.Summary
import ru.pelvovan.app.data.remote.TwinPair
import ru.pelvovan.app.data.remote.Me
import ru.pelvovan.app.data.remote.CertPreview
import ru.pelvovan.app.data.remote.IssueSubscriptionRequest

/** Состояние кабинета администратора: сводка, клиенты, группы, входящие и открытые диалоги. */
data class AdminState(
    val loading: Boolean = false,
    val error: String? = null,
    val errorMessage: String? = null,
    val actionError: String? = null,
    val lastActionError: String? = null,
    val searchError: String? = null,
    val message: String? = null,
    val info: String? = null,
    val notice: String? = null,
    val okMessage: String? = null,
    val copyNotice: String? = null,
    val snackbar: String? = null,
    val debugNotice: String? = null,
    val toast: String? = null,
    val success: String? = null,
    val actionMessage: String? = null,
    val recountNotice: String? = null,
    val me: Me? = null,
    val summary: Summary? = null,
    val pending: List<Certificate> = emptyList(),
    val clients: List<ClientRow> = emptyList(),
    val allClients: List<ClientRow> = emptyList(),
    val clientsLoaded: Boolean = false,
    val query: String = "",
    val groups: List<Group> = emptyList(),
    val requests: List<PoolRequest> = emptyList(),
    val returned: List<PoolRequest> = emptyList(),
    val staff: List<StaffMember> = emptyList(),
    val coaches: List<StaffMember> = emptyList(),
    val missing: List<MissingRow> = emptyList(),
    val missingLoaded: Boolean = false,
    val pendingProfiles: Int = 0,
    val unreadCount: Int = 0,
    // Карточка ученика.
    val card: AthleteCard? = null,
    val cardLoading: Boolean = false,
    val cardError: String? = null,
    val cardFees: String? = null,
    val cardAttendance: String? = null,
    val cardNote: String? = null,
    val cardSaving: Boolean = false,
    val cardSaveError: String? = null,
    val cardStartDate: StartDateFacts? = null,
    val cardFirstMonth: FirstMonthFacts? = null,
    val selectedAthleteId: String? = null,
    val ageConflict: AgeConflict? = null,
    val loginPassword: LoginPassword? = null,
    val passwordReset: PasswordReset? = null,
    val resettingPassword: Boolean = false,
    val changingLoginPhone: Boolean = false,
    val loginPhoneError: String? = null,
    // Продажа абонемента.
    val sheetOpen: Boolean = false,
    val price: SubscriptionPrice? = null,
    val priceLoading: Boolean = false,
    val selling: Boolean = false,
    val sold: SoldSubscription? = null,
    val overlap: SaleOverlap? = null,
    val payingMember: GroupMember? = null,
    val payError: String? = null,
    // «Первый месяц» и дата начала.
    val firstMonth: FirstMonthAsk? = null,
    val firstMonthFailed: String? = null,
    val firstMonthOldServer: FirstMonthTarget.Approve? = null,
    val startDateAsk: StartDateFacts? = null,
    val startDateBusy: Boolean = false,
    val startDateError: String? = null,
    val startDateDoneNote: String? = null,
    // Новый клиент, двойники.
    val form: NewClientForm? = null,
    val twinPairs: List<TwinPair>? = null,
    val twinPairsLoading: Boolean = false,
    val twinRetry: TwinRetry? = null,
    // Группы.
    val openGroup: Group? = null,
    val openSlot: String? = null,
    val sessionSummaries: List<Session> = emptyList(),
    val sessionsFailed: Boolean = false,
    val groupMembers: List<GroupMember> = emptyList(),
    val groupMembersLoading: Boolean = false,
    val groupMembersFailed: Boolean = false,
    val groupMembersError: String? = null,
    val selectedIds: List<String> = emptyList(),
    val lanesAsk: LanesShortDetails? = null,
    val lanesAskGroup: Group? = null,
    val newGroup: NewGroupForm? = null,
    val export: ViewedFile? = null,
    val viewing: ViewedFile? = null,
    // Входящие: решения этого захода, очередь, архив.
    val decidedNow: List<DecidedRow> = emptyList(),
    val queueKind: String = "all",
    val queueQuery: String = "",
    val archiveMode: Boolean = false,
    val archiveStatus: String = "pending",
    val archiveQuery: String = "",
    val archiveLoading: Boolean = false,
    val archiveFailed: Boolean = false,
    val archiveCertificates: List<StaffCertificate> = emptyList(),
    val archiveRequests: List<PoolRequest> = emptyList(),
    val reopen: ReopenAsk? = null,
    val recountCells: RecountCells? = null,
)

/** Строка «решено сейчас» во входящих: кто, что, чем кончилось. */
data class DecidedRow(val who: String, val verb: String, val result: String, val ok: Boolean)

/** Открытый диалог «Первый месяц». */
data class FirstMonthAsk(
    val target: FirstMonthTarget,
    val facts: FirstMonthFacts? = null,
    val dialogDate: String? = null,
    val busy: Boolean = false,
    val error: String? = null,
)

/** Группа не подходит по возрасту: можно записать вопреки. */
data class AgeConflict(val athleteId: String, val group: Group, val message: String)

/** Ручной пересчёт больничного: справка и её предпросмотр с клетками. */
data class RecountCells(val cert: StaffCertificate, val preview: CertPreview)

/** Продажа упёрлась в уже оплаченный месяц: вопрос и то, что повторить. */
data class SaleOverlap(val ask: OverlapAsk, val request: IssueSubscriptionRequest, val name: String, val fromCard: Boolean)

/** Абонемент, оформленный в этом заходе. */
data class SoldSubscription(val athleteId: String, val name: String, val amount: Long)
