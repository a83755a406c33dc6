/*
 * Wraps the backend's HTTP API as one suspend method per endpoint, all sent through the single
 * HttpClient passed to the constructor. Each method builds a request, usually on a relative path,
 * and may add query parameters or a body with setBody. It then either decodes the response with
 * body() into a typed result or returns the raw HttpResponse, which leaves the caller to read the
 * status. The class keeps no state besides the client, and no method needs another to have been
 * called first. Binary results such as files, documents, the APK, receipt PDFs and the CSV are
 * read whole into a ByteArray.
 */
package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.delete
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.prepareDelete
import io.ktor.client.request.prepareGet
import io.ktor.client.request.preparePost
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import ru.pelvovan.app.BuildConfig
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.ui.auth.ForgotPasswordRequest
import ru.pelvovan.app.ui.auth.ForgotPasswordResponse

/**
 * The injected client is the only dependency. It is internal, so other code in the module can send
 * requests on the same client and share whatever configuration it carries.
 */
class ApiService(internal val client: HttpClient) {

    /**
     * Posts the credentials and decodes the reply into TokensResponse. refresh decodes into the
     * same type, so sign-in and token renewal both yield the same token shape.
     */
    suspend fun login(body: LoginRequest): TokensResponse =
        client.post("auth/login") { setBody(body) }.body()

    /**
     * Returns the raw response instead of a decoded type, so the caller must inspect the status to
     * tell an accepted change from a rejected one.
     */
    suspend fun changePassword(body: ChangePasswordRequest): HttpResponse =
        client.post("auth/password") { setBody(body) }

    suspend fun switchRole(role: String): SwitchRoleResponse =
        client.post("auth/role") { setBody(SwitchRoleRequest(role)) }.body()

    /**
     * Wraps the single token in RefreshRequest, the body type that refresh also sends, so both
     * endpoints receive the same shape.
     */
    suspend fun logout(refreshToken: String): HttpResponse =
        client.post("auth/logout") { setBody(RefreshRequest(refreshToken)) }

    suspend fun forgotPassword(body: ForgotPasswordRequest): ForgotPasswordResponse =
        client.post("auth/password-forgot") { setBody(body) }.body()

    suspend fun refresh(body: RefreshRequest): TokensResponse = client.post("auth/refresh") { setBody(body) }.body()

    /**
     * me() and getMe() both GET auth/me but decode into Me and AuthMeResponse. The request is the
     * same either way; only the target type differs.
     */
    suspend fun me(): Me = client.get("auth/me").body()

    suspend fun deletionPreview(): AccountDeletionView = client.get("me/deletion").body()

    /**
     * Uses preparePost plus execute instead of post, but still reads the result with body() into
     * AccountDeleted. Deletion is a POST with a body to the same path that deletionPreview reads
     * with GET.
     */
    suspend fun deleteAccount(body: AccountDeleteRequest): AccountDeleted =
        client.preparePost("me/deletion") { setBody(body) }.execute().body()

    /**
     * athletes and removeAthlete share the me/athletes path; removeAthlete puts the id directly in
     * as the last path segment.
     */
    suspend fun athletes(): AthletesResponse = client.prepareGet("me/athletes").execute().body()
    suspend fun removeAthlete(id: String): HttpResponse = client.prepareDelete("me/athletes/$id").execute()

    // посещения за последние days дней
    suspend fun myVisits(days: Int = 21): VisitsResponse =
        client.prepareGet("visits/my") { parameter("days", days) }.execute().body()

    // ─── VISITS ───────────────────────────────────────────────────────

    suspend fun plan(athleteId: String): PlanResponse = client.get("visits/plan/$athleteId").body()

    /**
     * Returns the raw response. removeFromPlan below addresses a plan entry by both athlete and
     * slot ids in the path, while this call carries everything in the PlanRequest body.
     */
    suspend fun addToPlan(body: PlanRequest): HttpResponse = client.post("visits/plan") {
        setBody(body)
    }

    suspend fun removeFromPlan(athleteId: String, slotId: String): HttpResponse =
        client.delete("visits/plan/$athleteId/$slotId")

    /**
     * warn and unwarn both post to a per-booking path. warn sends a WarnRequest body, while unwarn
     * posts with no body at all.
     */
    suspend fun warn(bookingId: String, body: WarnRequest): WarnResponse =
        client.post("visits/$bookingId/warn") {
            setBody(body)
        }.body()

    suspend fun unwarn(bookingId: String): UnwarnResponse =
        client.post("visits/$bookingId/unwarn").body()

    suspend fun getMe(): AuthMeResponse {
        val r = client.get("auth/me")
        return r.body()
    }

    // ─── Notifications ──────────────────────────────────────────────────────────

    suspend fun getNotifications(limit: Int = 30): NotificationsResponse {
        // The limit is always sent and defaults to 30. In contrast, notifications(limit) further
        // down drops the parameter entirely when its limit is null.
        val r = client.get("notifications") {
            parameter("limit", limit)
        }
        return r.body()
    }

    suspend fun getNotificationsUnreadCount(): NotificationsUnreadCountResponse {
        val r = client.get("notifications/unread-count")
        return r.body()
    }

    suspend fun markNotificationRead(id: String): OkResponse {
        // Sends the literal text {} with an explicit application/json content type, so the POST
        // carries an empty JSON object rather than no body. markNotificationsAllRead uses the same
        // pattern.
        val r = client.post("notifications/$id/read") {
            contentType(ContentType.Application.Json)
            setBody("{}")
        }
        return r.body()
    }

    suspend fun markNotificationsAllRead(): OkResponse {
        val r = client.post("notifications/read-all") {
            contentType(ContentType.Application.Json)
            setBody("{}")
        }
        return r.body()
    }

    // Регистрирует FCM device token для устройства.
    suspend fun registerFcmToken(fcmToken: String, deviceId: String): OkResponse {
        // Both strings are passed into FcmTokenRegisterRequest by name. This goes to
        // notifications/device-token, a different path from the one registerDevice uses.
        val r = client.post("notifications/device-token") {
            contentType(ContentType.Application.Json)
            setBody(FcmTokenRegisterRequest(fcmToken = fcmToken, deviceId = deviceId))
        }
        return r.body()
    }

    suspend fun lastReceipt(athleteId: String): LastReceiptResponse {
        // The athlete id is the last path segment. myReceipts uses the mine/{athleteId} path, and
        // familyReceipts calls the bare mine path without an id.
        val r = client.get("documents/receipts/last/$athleteId")
        return r.body()
    }

    suspend fun myReceipts(athleteId: String): ReceiptsResponse {
        val r = client.get("documents/receipts/mine/$athleteId")
        return r.body()
    }

    // Общие квитанции семьи.
    suspend fun familyReceipts(): ReceiptsResponse {
        val r = client.get("documents/receipts/mine")
        return r.body()
    }

    // Requests for make-up credits, make-up slots and certificates, and booking
    // of a make-up visit, all through the shared HTTP client.
    suspend fun makeupCredits(athleteId: String): MakeupCreditsResponse =
        client.get("visits/makeup/$athleteId").body()

    suspend fun makeupSlots(athleteId: String): MakeupSlotsResponse =
        client.get("visits/makeup/$athleteId/slots").body()

    /**
     * Returns the raw response, unlike the two makeup reads above, which decode their bodies.
     */
    suspend fun bookMakeup(body: MakeupRequest): HttpResponse =
        client.post("visits/makeup") { setBody(body) }

    suspend fun certificates(athleteId: String): CertificatesResponse =
        client.get("certificates/athlete/$athleteId").body()

    // Suspending HTTP calls to the backend API through the shared Ktor client.
    suspend fun uploadCertificate(body: CertificateRequest): CertificateUploadResponse =
        client.post { url("certificates"); setBody(body) }.body()

    /**
     * Each filter is nullable and becomes a query parameter only when set. groups() with no
     * arguments therefore sends no filters, and groups(mine = 1) sends only ?mine=1. adultsOnly is
     * sent under the snake_case name adults_only.
     */
    suspend fun groups(mine: Int? = null, year: Int? = null, free: Int? = null, adultsOnly: Int? = null): GroupsResponse =
        client.get {
            url("groups")
            mine?.let { parameter("mine", it) }
            year?.let { parameter("year", it) }
            free?.let { parameter("free", it) }
            adultsOnly?.let { parameter("adults_only", it) }
        }.body()

    /**
     * Sets the path with url() inside the builder instead of passing it to get. The result is the
     * same GET to reviews/pending.
     */
    suspend fun pendingReviews(): PendingReviewsResponse = client.get { url("reviews/pending") }.body()

    // Rating

    /** Rate a ride or a driver: POST reviews. */
    suspend fun createReview(body: RateRequest): RateResponse =
        client.post("reviews") { setBody(body) }.body()

    // Reviews

    /** Loads a review card: GET reviews/{id}. */
    suspend fun review(id: String): ReviewCard =
        client.get("reviews/$id").body()

    /** Sends a reply to a review: POST reviews/{id}/reply. */
    suspend fun replyToReview(id: String, text: String): ReviewReplyResponse =
        client.post("reviews/$id/reply") { setBody(ReviewReplyRequest(text)) }.body()

    // Suspending HTTP calls that read sessions and session details and post a mark for a session.
    suspend fun sessions(from: String?, to: String?, all: Int? = null): SessionsResponse =
        client.get("sessions") {
            // from and to have no defaults, so callers must pass them, but a null still drops the
            // parameter. For example, sessions(null, null, all = 1) sends only all=1.
            from?.let { parameter("from", it) }
            to?.let { parameter("to", it) }
            all?.let { parameter("all", it) }
        }.body()

    suspend fun session(id: String): SessionDetails = client.get("sessions/$id").body()

    /**
     * Posts the MarkRequest to the session's mark sub-path and decodes MarkResponse, while comment
     * below decodes CommentResponse from the comment sub-path.
     */
    suspend fun mark(id: String, body: MarkRequest): MarkResponse =
        client.post("sessions/$id/mark") {
            setBody(body)
        }.body()

    // HTTP calls for session comments, notes, announcements, cancellation and staff shifts.
    suspend fun comment(id: String, body: CommentRequest): CommentResponse =
        client.post("sessions/$id/comment") { setBody(body) }.body()

    /**
     * note and announce both send a TextRequest and return the raw response; only the last path
     * segment differs.
     */
    suspend fun note(id: String, body: TextRequest): HttpResponse =
        client.post("sessions/$id/note") { setBody(body) }

    suspend fun announce(id: String, body: TextRequest): HttpResponse =
        client.post("sessions/$id/announce") { setBody(body) }

    suspend fun cancelSession(id: String, body: CancelRequest): HttpResponse =
        client.post("sessions/$id/cancel") { setBody(body) }

    /**
     * Starting and ending a shift are bodyless POSTs that return raw responses. shift() reads the
     * current ShiftState, which a caller can load again after either call.
     */
    suspend fun startShift(): HttpResponse = client.post("staff/shift/start")
    suspend fun endShift(): HttpResponse = client.post("staff/shift/end")
    suspend fun shift(): ShiftState = client.get("staff/shift").body()

    /**
     * summary, ownerSummary, lanes and missing are parameterless GETs under dashboard, and each
     * decodes into its own type.
     */
    suspend fun summary(): Summary = client
        .get("dashboard/summary")
        .body()

    suspend fun ownerSummary(): OwnerSummary = client
        .get("dashboard/owner")
        .body()

    suspend fun lanes(): LanesResponse = client
        .get("dashboard/lanes")
        .body()

    suspend fun missing(): MissingResponse = client
        .get("dashboard/missing")
        .body()

    // HTTP calls for reminders and staff management: sending a reminder,
    // listing staff, adding a staff member, and editing one.
    suspend fun remind(body: RemindRequest): RemindResponse =
        client.post("dashboard/remind") { setBody(body) }.body()

    suspend fun staff(): StaffResponse = client.get("staff/members").body()

    /**
     * addStaff and editStaff return raw responses, while removeStaff decodes RemoveStaffResponse,
     * so callers handle the three outcomes differently.
     */
    suspend fun addStaff(body: NewStaffRequest): HttpResponse = client.post("staff/members") { setBody(body) }

    suspend fun editStaff(id: String, body: EditStaffRequest): HttpResponse =
        client.patch("staff/members/$id") { setBody(body) }

    // Wraps HTTP calls to the staff, role and certificate endpoints. Each member
    // builds a request on the shared client, runs it and returns either the
    // decoded body or the raw response.
    /** DELETE staff/members/{id} */
    suspend fun removeStaff(id: String): RemoveStaffResponse =
        client.delete("staff/members/$id").body()

    /** POST staff/users/{id}/roles */
    suspend fun addUserRole(
        userId: String,
        role: String,
    ): RolesResponse =
        client
            .post("staff/users/$userId/roles") {
                // The role string is wrapped in RoleRequest, so each call adds one role.
                setBody(RoleRequest(role))
            }.body()

    /** GET certificates/pending */
    suspend fun pendingCertificates(): CertificatesResponse = client.get("certificates/pending").body()

    /**
     * POST certificates/{id}/review.
     * A null [body] is sent as an empty body typed as [ReviewRequest].
     */
    suspend fun review(
        id: String,
        body: ReviewRequest?,
    ): HttpResponse =
        client.post("certificates/$id/review") {
            // Shares the name review with the GET of a review card. Kotlin picks this overload by
            // its two parameters. reviewCertificate posts to the same path with a
            // StaffReviewRequest and decodes ReviewResult instead.
            setBody(body)
        }

    // ---- Файлы ---------------------------------
    suspend fun uploadFile(
        file: PickedFile,
        kind: String,
        timeoutMillis: Long = 180_000L,
    ): UploadedFile = client.submitFormWithBinaryData(
        formData = formData {
            // The kind value travels as a plain form field next to the file part.
            append("kind", kind)
            // The file part carries its own Content-Type taken from file.mime and a
            // Content-Disposition with file.name in quotes. The whole content comes from
            // file.bytes, which is already in memory.
            append("file", file.bytes, Headers.build {
                append(HttpHeaders.ContentType, file.mime)
                append(HttpHeaders.ContentDisposition, "filename=\"${file.name}\"")
            })
        },
    ) {
        // The target is set inside the builder after the form is built, and it is relative like
        // most paths here.
        url("files")
        // Overrides the timeouts for this request only. The whole upload may take timeoutMillis,
        // which defaults to 180000 ms (three minutes), and inactivity between packets is capped at
        // 60000 ms. A slow upload that keeps moving can finish, while a stalled one fails after a
        // minute.
        timeout {
            requestTimeoutMillis = timeoutMillis
            socketTimeoutMillis = 60_000L
        }
    }.body()

    // ---- Справки -----------------------------------------------------------------
    suspend fun clearance(): CertificatesResponse = client.get("certificates/clearance").body()

    suspend fun paperCertificate(body: PaperCertRequest): HttpResponse =
        client.post("certificates/paper") {
            setBody(body)
        }

    suspend fun sendMessage(body: MessageRequest): MessageResponse =
        client.post("messages") { setBody(body) }.body()

    /**
     * Adds the X-Pool-Background header with value 1 to this request only; no other method here
     * sets it.
     */
    suspend fun appRelease(): AppRelease =
        client.get("app/release") { header("X-Pool-Background", "1") }.body()

    /**
     * Reads the whole APK response into one ByteArray, so memory use grows with the size of the
     * package.
     */
    suspend fun appApk(): ByteArray =
        client.get("app/apk").body<ByteArray>()

    // ---- Requests ----
    suspend fun requests(): RequestsResponse = client.get("requests").body()
    /**
     * requests() and myRequests() decode the same RequestsResponse from two different paths;
     * requestsByStatus adds a status filter to the first.
     */
    suspend fun myRequests(): RequestsResponse = client.get("requests/mine").body()

    /**
     * This overload takes a ready NewRequest; the one below builds it from separate arguments.
     */
    suspend fun createRequest(body: NewRequest): RequestCreated = client.post("requests") {
        setBody(body)
    }.body()

    /**
     * Builds NewRequest with named arguments and delegates to the overload above. For example,
     * createRequest("k", "a1") sends groupId and comment as null.
     */
    suspend fun createRequest(
        kind: String,
        athleteId: String,
        groupId: String? = null,
        comment: String? = null,
    ): RequestCreated =
        createRequest(NewRequest(kind = kind, groupId = groupId, athleteId = athleteId, comment = comment))

    /**
     * Submitting is a bodyless POST that returns the raw response.
     */
    suspend fun submitRequest(id: String): HttpResponse =
        client.post("requests/$id/submit")

    /**
     * The body defaults to a fresh DecisionRequest(), so approving needs only the id. closeRequest
     * always sends that default, while rejectRequest passes its nullable body straight to setBody.
     */
    suspend fun approveRequest(id: String, body: DecisionRequest = DecisionRequest()): HttpResponse =
        client.post("requests/$id/approve") {
            setBody(body)
        }

    /**
     * Declares no return type, so the inferred type is the HttpResponse from post. The same holds
     * for closeRequest, returnRequest and the PATCH helpers below.
     */
    suspend fun rejectRequest(id: String, body: DecisionRequest?) = client.post("requests/$id/reject") { setBody(body) }

    suspend fun closeRequest(id: String) = client.post("requests/$id/close") { setBody(DecisionRequest()) }

    /**
     * Only the note is sent, wrapped in ReturnRequest.
     */
    suspend fun returnRequest(id: String, note: String) = client.post("requests/$id/return") {
        setBody(ReturnRequest(note = note))
    }

    /**
     * changeRequestGroup patches the request itself, while changeRequestStart patches its start
     * sub-path; each sends a one-field body.
     */
    suspend fun changeRequestGroup(id: String, groupId: String) = client.patch("requests/$id") {
        setBody(RequestGroupChange(groupId = groupId))
    }

    suspend fun changeRequestStart(id: String, startDate: String) = client.patch("requests/$id/start") {
        setBody(RequestStartChange(startDate = startDate))
    }

    /**
     * The nullable edit body is handed to setBody unchanged, as in addSlot, editAthlete and
     * editProfile.
     */
    suspend fun editMyAthlete(id: String, body: OwnAthleteEdit?) = client.patch("me/athletes/$id") { setBody(body) }

    /**
     * addSlot posts under the group. moveSlot and removeSlot address the slot directly under
     * groups/slots, and all three decode SlotResponse.
     */
    suspend fun addSlot(groupId: String, body: SlotRequest?): SlotResponse =
        client.post("groups/$groupId/slots") { setBody(body) }.body()

    /** Sends [body] as a PATCH for slot [slotId]. */
    suspend fun moveSlot(slotId: String, body: SlotRequest): SlotResponse =
        client.patch("groups/slots/$slotId") {
            setBody(body)
        }.body()

    /** Deletes slot [slotId]. */
    suspend fun removeSlot(slotId: String): SlotResponse =
        client.delete("groups/slots/$slotId").body()

    // ─── Group management ─────────────────────────────────────────────────────

    suspend fun groupMembers(groupId: String): GroupMembersResponse =
        client.get("groups/$groupId/members").body()

    /**
     * athlete_id and months are always sent, with months defaulting to 1, and valid_from only when
     * given. For example, subscriptionPrice("a1") queries athlete_id=a1&months=1. getPrices
     * delegates here with the same defaults.
     */
    suspend fun subscriptionPrice(
        athleteId: String,
        months: Int = 1,
        validFrom: String? = null,
    ): SubscriptionPrice =
        client.get("subscriptions/price") {
            parameter("athlete_id", athleteId)
            parameter("months", months)
            validFrom?.let { parameter("valid_from", it) }
        }.body()

    suspend fun issueSubscription(body: IssueSubscriptionRequest): IssueSubscriptionResponse =
        client.post("subscriptions") { setBody(body) }.body()

    suspend fun subscriptionsByAthlete(athleteId: String): SubscriptionsResponse =
        client.get("subscriptions/athlete/$athleteId").body()

    // ── Plans ─────────────────────────────────────────────────────────────────

    suspend fun plans(): PlansResponse =
        client.get("plans").body()

    // ── Clients ───────────────────────────────────────────────────────────────
    suspend fun addClient(body: NewClientRequest): NewClientResponse =
        client.post("staff/clients") { setBody(body) }.body()

    // ── Groups ────────────────────────────────────────────────────────────────
    suspend fun createGroup(body: NewGroupRequest): NewGroupResponse =
        client.post("groups") { setBody(body) }.body()

    /**
     * editGroup and setGroupLanes both PATCH groups/{id}. editGroup returns the raw response,
     * while setGroupLanes sends GroupLanesRequest and decodes GroupLanesResponse.
     */
    suspend fun editGroup(groupId: String, body: EditGroupRequest): HttpResponse =
        client.patch("groups/$groupId") { setBody(body) }

    /**
     * The capacity is wrapped alone in GroupCapacityRequest and patched to the capacity sub-path,
     * and the reply is decoded.
     */
    suspend fun setGroupCapacity(groupId: String, capacity: Int): GroupCapacityResponse =
        client.patch("groups/$groupId/capacity") { setBody(GroupCapacityRequest(capacity)) }.body()

    /**
     * share defaults to null and is passed into GroupLanesRequest together with the lane count.
     */
    suspend fun setGroupLanes(
        groupId: String,
        lanes: Int,
        share: List<LaneShareAnswer>? = null,
    ): GroupLanesResponse =
        client.patch("groups/$groupId") { setBody(GroupLanesRequest(lanes, share)) }.body()

    /**
     * closeGroup deletes groups/{id} and returns the raw response, whereas purgeGroup deletes the
     * purge sub-path and decodes GroupPurged.
     */
    suspend fun closeGroup(groupId: String): HttpResponse =
        client.delete("groups/$groupId")

    suspend fun editAthlete(athleteId: String, body: EditAthleteRequest?): HttpResponse =
        client.patch("staff/athletes/$athleteId") { setBody(body) }

    /**
     * Archiving is a DELETE on the staff athlete path; restoreAthlete reverses it with a POST to
     * the restore sub-path.
     */
    suspend fun archiveAthlete(athleteId: String): HttpResponse =
        client.delete("staff/athletes/$athleteId")

    suspend fun editProfile(body: ProfileRequest?): HttpResponse =
        client.patch("me") { setBody(body) }

    /**
     * The search text is sent as q only when non-null, so an empty string is still sent as an
     * empty q.
     */
    suspend fun certificateHistory(query: String? = null): CertificatesResponse {
        return client.get("certificates/history") {
            query?.let { parameter("q", it) }
        }.body()
    }

    /**
     * status is always sent, whereas requests() lists the same path without a filter.
     */
    suspend fun requestsByStatus(status: String): RequestsResponse {
        return client.get("requests") {
            parameter("status", status)
        }.body()
    }

    /**
     * expel removes an athlete named in the path, while enroll posts an EnrollRequest to the
     * group's enroll sub-path.
     */
    suspend fun expel(groupId: String, athleteId: String): HttpResponse {
        return client.delete("groups/$groupId/members/$athleteId")
    }

    suspend fun enroll(groupId: String, body: EnrollRequest): HttpResponse {
        return client.post("groups/$groupId/enroll") {
            setBody(body)
        }
    }

    // ---- Группы ----

    /** Перемещение участника между группами (POST /groups/{id}/move-in). */
    suspend fun moveIn(groupId: String, body: MoveInRequest): MoveInResponse =
        client.post("groups/$groupId/move-in") { setBody(body) }.body()

    // ---- Файлы (GET /files/{id}) ----
    // Content-Type берём из заголовка ответа, без параметров после ';'.

    suspend fun fileBytes(id: String): Pair<ByteArray, String> {
        // The response is kept whole so that both its header and its body can be read from it.
        val response = client.get("files/$id")
        // Falls back to application/octet-stream when the server sends no Content-Type.
        val contentType = response.headers[HttpHeaders.ContentType] ?: "application/octet-stream"
        // Drops any parameters, so "application/pdf; charset=binary" becomes application/pdf; a
        // value without a semicolon is only trimmed.
        val mime = contentType.substringBefore(';').trim()
        return response.body<ByteArray>() to mime
    }

    // ---- Карточка спортсмена ----

    /** Карточка спортсмена (GET /staff/athletes/{id}). */
    suspend fun athleteCard(athleteId: String): AthleteCard =
        client.get("staff/athletes/$athleteId").body()

    /**
     * q and by are sent only when non-null. pick is sent as pick=1 only when true, so false leaves
     * the parameter out instead of sending 0.
     */
    suspend fun clients(query: String? = null, by: String? = null, pick: Boolean = false): ClientsResponse = client.get("staff/clients") {
        query?.let { parameter("q", it) }
        by?.let { parameter("by", it) }
        if (pick) parameter("pick", "1")
    }.body()

    /**
     * A bodyless POST whose raw response is returned through the inferred type.
     */
    suspend fun materialize() = client.post("sessions/materialize")

    /**
     * Posts a DeviceRequest to notifications/devices, a different path and body from
     * registerFcmToken.
     */
    suspend fun registerDevice(body: DeviceRequest) = client.post("notifications/devices") { setBody(body) }

    /**
     * A null limit omits the parameter, so the server's default applies instead of the fixed 30
     * that getNotifications sends.
     */
    suspend fun notifications(limit: Int? = null): NotificationsResponse = client.get("notifications") {
        limit?.let { parameter("limit", it) }
    }.body()

    suspend fun documents(athleteId: String): DocumentsResponse = client.get("documents/athlete/$athleteId").body()

    /**
     * The field map and the optional updatedAt are wrapped together in DocumentsSaveRequest. This
     * is the only method here that uses PUT.
     */
    suspend fun saveDocuments(athleteId: String, data: Map<String, String>, updatedAt: String? = null): DocumentsSaveResponse =
        client.put("documents/athlete/$athleteId") {
            setBody(DocumentsSaveRequest(data, updatedAt))
        }.body()

    /**
     * Бинарное получение файла с сервера. Возвращает (raw bytes, MIME-тип из заголовка
     * Content-Type без параметров; при отсутствии заголовка — application/octet-stream).
     */
    suspend fun documentBytes(athleteId: String, kind: String): Pair<ByteArray, String> {
        // Follows the same steps as fileBytes: the header is read first and falls back to
        // octet-stream when absent, and parameters after ';' are dropped from the returned type.
        val response = client.get("documents/athlete/$athleteId/$kind")
        val contentType = response.headers[io.ktor.http.HttpHeaders.ContentType]
            ?: "application/octet-stream"
        val bytes = response.body<ByteArray>()
        return bytes to contentType.substringBefore(';').trim()
    }

    /**
     * papers puts the athlete id in the path, while documentsPapers sends the same id as the
     * athlete_id query parameter; both decode PapersResponse.
     */
    suspend fun papers(athleteId: String): PapersResponse =
        client.get("documents/papers/$athleteId").body()

    // Network calls for papers, notifications, events and group registration,
    // all made through the shared HTTP client.
    suspend fun documentsPapers(athleteId: String): PapersResponse =
        client.get("documents/papers") { parameter("athlete_id", athleteId) }.body()

    /**
     * The url is passed to get unchanged and may be relative or absolute. downloadBytes does the
     * same but decodes the body to a ByteArray instead of returning the response.
     */
    suspend fun documentDownload(url: String): HttpResponse =
        client.get(url)

    suspend fun uploadPaper(athleteId: String, body: PaperRequest): HttpResponse =
        client.post("documents/papers/$athleteId") { setBody(body) }

    suspend fun uploadProfileImage(profileId: String, filename: String, bytes: ByteArray): HttpResponse =
        client.submitFormWithBinaryData(
            formData = formData {
                // A single file part whose content type is always image/jpeg, whatever the bytes
                // hold, and whose filename goes into Content-Disposition.
                append(
                    "file",
                    bytes,
                    io.ktor.http.Headers.build {
                        append(io.ktor.http.HttpHeaders.ContentType, "image/jpeg")
                        append(io.ktor.http.HttpHeaders.ContentDisposition, "filename=\"$filename\"")
                    }
                )
            }
        ) {
            // Unlike most calls here, the target is built from BuildConfig.API_BASE_URL through
            // appUrl rather than given as a bare relative path.
            url(appUrl(BuildConfig.API_BASE_URL, "me/image/$profileId"))
        }

    suspend fun markProfileSeen(): HttpResponse =
        client.post("me/proof_of_seeing_profile")

    /**
     * Posts to notifications/read with no body, unlike markNotificationsAllRead, which sends {} to
     * read-all.
     */
    suspend fun markNotificationsRead(): HttpResponse =
        client.post("notifications/read")

    suspend fun removeNotification(id: String): HttpResponse =
        client.delete("notifications/$id")

    /**
     * Shares notifications/clear with clearReadNotifications. The map sets all to true here and
     * false there, and only the latter decodes the reply, as RemovedCount.
     */
    suspend fun clearNotifications(): HttpResponse =
        client.post("notifications/clear") { setBody(mapOf("all" to true)) }

    suspend fun events(): EventsResponse =
        client.get("events").body()

    /**
     * Signing up sends the athlete id in an EventSignupRequest body, while cancelEventSignup
     * carries it in the path of a DELETE.
     */
    suspend fun signUpForEvent(eventId: String, athleteId: String): HttpResponse =
        client.post("events/$eventId/signup") { setBody(EventSignupRequest(athleteId)) }

    suspend fun cancelEventSignup(eventId: String, athleteId: String): HttpResponse =
        client.delete("events/$eventId/signup/$athleteId")

    /**
     * from and to are both required and always sent as query parameters.
     */
    suspend fun register(groupId: String, from: String, to: String): RegisterResponse =
        client.get("groups/$groupId/register") {
            parameter("from", from)
            parameter("to", to)
        }.body()

    // Suspend calls that fetch and send coach substitution data over the HTTP client.
    suspend fun substitutions(): SubstitutionsResponse =
        client.get("substitutions").body()

    /** Возвращает тренеров, свободных в диапазоне дат */
    suspend fun freeCoaches(fromDate: String, toDate: String): FreeCoachesResponse =
        client.get("substitutions/free") {
            // freeCoaches and freeCoachesFor share substitutions/free. This one sends the date
            // pair as from_date and to_date, the other only session_id, and both decode
            // FreeCoachesResponse.
            parameter("from_date", fromDate)
            parameter("to_date", toDate)
        }.body()

    /** Возвращает тренеров, свободных в конкретную смену */
    suspend fun freeCoachesFor(sessionId: String): FreeCoachesResponse =
        client.get("substitutions/free") {
            parameter("session_id", sessionId)
        }.body()

    /**
     * An offer posts a SubstitutionRequest, accepting and declining are bodyless POSTs, and
     * cancelling is a DELETE; all four return the raw response.
     */
    suspend fun offerSubstitution(body: SubstitutionRequest): HttpResponse =
        client.post("substitutions") { setBody(body) }

    suspend fun acceptSubstitution(id: String): HttpResponse =
        client.post("substitutions/$id/accept")

    suspend fun declineSubstitution(id: String): HttpResponse =
        client.post("substitutions/$id/decline")

    suspend fun cancelSubstitution(id: String): HttpResponse =
        client.delete("substitutions/$id")

    /** Скрыть запрос замены. */
    suspend fun hideSubstitution(id: String): HttpResponse =
        client.post("substitutions/$id/hide")

    /** Скрыть все завершённые запросы замены. Возвращает HiddenResponse. */
    suspend fun hideFinishedSubstitutions(): HiddenResponse =
        client.post("substitutions/hide-finished").body()

    suspend fun history(athleteId: String): HistoryResponse =
        client.get("visits/history/$athleteId").body()

    suspend fun awards(athleteId: String): AwardsResponse =
        client.get("awards/athlete/$athleteId").body()

    /** Дать достижение спортсмену. */
    suspend fun giveAward(body: GiveAwardRequest): HttpResponse =
        client.post("awards") { setBody(body) }

    suspend fun hall(): HallResponse = client.get("hall").body()

    suspend fun chat(): ChatResponse = client.get("chat").body()

    suspend fun ask(
        text: String,
        attachmentId: String? = null,
        topic: String? = null,
    ) = client.post("chat") {
        // The text and the two optional values go into ChatRequest by position; the return type is
        // the inferred HttpResponse.
        setBody(ChatRequest(text, attachmentId, topic))
    }

    /**
     * removeAward and exchangeAward also return the inferred raw response.
     */
    suspend fun removeAward(id: String) = client.delete("awards/$id")

    suspend fun exchangeAward(body: ExchangeRequest) = client.post("awards/exchange") {
        setBody(body)
    }

    // ---- Члены, которые вызывают экраны, но ни один кусок не написал ----

    suspend fun clearReadNotifications(): RemovedCount =
        client.post("notifications/clear") { setBody(mapOf("all" to false)) }.body()

    suspend fun downloadBytes(url: String): ByteArray = client.get(url).body()

    suspend fun group(groupId: String): Group = client.get("groups/$groupId").body()

    suspend fun groupSessions(groupId: String): GroupSessionsResponse = client.get("groups/$groupId/sessions").body()

    suspend fun purgeGroup(groupId: String): GroupPurged = client.delete("groups/$groupId/purge").body()

    /**
     * Forwards to athleteCard, so both names decode the same AthleteCard from staff/athletes/{id}.
     */
    suspend fun userCard(athleteId: String): AthleteCard = athleteCard(athleteId)

    suspend fun restoreAthlete(athleteId: String): AthleteRestored =
        client.post("staff/athletes/$athleteId/restore").body()

    suspend fun staffDocuments(athleteId: String): StaffDocuments =
        client.get("staff/athletes/$athleteId/documents").body()

    suspend fun getPrices(athleteId: String, months: Int = 1, validFrom: String? = null): SubscriptionPrice =
        subscriptionPrice(athleteId, months, validFrom)

    /**
     * The phone string is wrapped in LoginPhoneRequest and the reply decoded into
     * LoginPhoneChanged.
     */
    suspend fun changeLoginPhone(userId: String, phone: String): LoginPhoneChanged =
        client.post("staff/users/$userId/phone") { setBody(LoginPhoneRequest(phone)) }.body()

    /**
     * linkFamily posts the other user's id in FamilyLinkRequest, while unlinkFamily deletes the
     * link with only the first id.
     */
    suspend fun linkFamily(userId: String, withUserId: String): HttpResponse =
        client.post("staff/users/$userId/family") { setBody(FamilyLinkRequest(withUserId)) }

    suspend fun unlinkFamily(userId: String): HttpResponse = client.delete("staff/users/$userId/family")

    suspend fun staffCoaches(): StaffCoachesResponse = client.get("staff/coaches").body()

    /**
     * The mark string is wrapped in CoachMarkRequest and sent with PATCH.
     */
    suspend fun setCoachMark(coachId: String, mark: String): CoachMarkSet =
        client.patch("staff/coaches/$coachId/mark") { setBody(CoachMarkRequest(mark)) }.body()

    suspend fun reviewCertificate(id: String, body: StaffReviewRequest): ReviewResult =
        client.post("certificates/$id/review") { setBody(body) }.body()

    /**
     * q is sent only when non-null. The reply decodes into StaffCertificatesResponse, unlike
     * certificateHistory, which decodes CertificatesResponse.
     */
    suspend fun certificateArchive(query: String? = null): StaffCertificatesResponse =
        client.get("certificates/archive") { query?.let { parameter("q", it) } }.body()

    suspend fun deleteCertificate(id: String): HttpResponse = client.delete("certificates/$id")

    /**
     * The DELETE on the history path decodes a RemovedCount, the same type clearReadNotifications
     * returns.
     */
    suspend fun clearCertificateHistory(): RemovedCount = client.delete("certificates/history").body()

    /**
     * reopenPreview GETs the reopen path and reopenCertificate POSTs to it, each decoding its own
     * type.
     */
    suspend fun reopenPreview(id: String): ReopenPreview = client.get("certificates/$id/reopen").body()

    suspend fun reopenCertificate(id: String): ReopenResult = client.post("certificates/$id/reopen").body()

    suspend fun revokeClearance(athleteId: String): ClearanceRevoked =
        client.post("certificates/clearance/$athleteId/revoke").body()

    suspend fun staffEvents(): StaffEventsResponse = client.get("staff/events").body()

    /**
     * createEvent and editEvent both send an EventForm. Only creation decodes a result, as
     * EventCreated.
     */
    suspend fun createEvent(form: EventForm): EventCreated = client.post("staff/events") { setBody(form) }.body()

    suspend fun editEvent(id: String, form: EventForm): HttpResponse = client.patch("staff/events/$id") { setBody(form) }

    suspend fun deleteEvent(id: String): HttpResponse = client.delete("staff/events/$id")

    suspend fun eventRoster(eventId: String): EventRosterResponse = client.get("staff/events/$eventId/roster").body()

    /**
     * The paid flag is set with a POST and cleared with a DELETE on the same event/athlete path.
     */
    suspend fun markEventPaid(eventId: String, athleteId: String): HttpResponse =
        client.post("staff/events/$eventId/paid/$athleteId")

    suspend fun unmarkEventPaid(eventId: String, athleteId: String): HttpResponse =
        client.delete("staff/events/$eventId/paid/$athleteId")

    /** PDF квитанций мероприятия; без [athleteId] — по всем записавшимся. */
    suspend fun eventReceipts(eventId: String, athleteId: String? = null): ByteArray =
        client.get("staff/events/$eventId/receipts") { athleteId?.let { parameter("athlete_id", it) } }.body()

    /**
     * The season is sent only when given.
     */
    suspend fun hallBoard(season: String? = null): HallBoard =
        client.get("hall/board") { season?.let { parameter("season", it) } }.body()

    suspend fun nominations(): NominationsResponse = client.get("hall/nominations").body()

    suspend fun addNomination(form: NominationForm): HttpResponse = client.post("hall/nominations") { setBody(form) }

    suspend fun editNomination(id: String, form: NominationForm): HttpResponse =
        client.patch("hall/nominations/$id") { setBody(form) }

    suspend fun deleteNomination(id: String): HttpResponse = client.delete("hall/nominations/$id")

    /**
     * Both season and code are required and always sent as query parameters.
     */
    suspend fun hallCandidates(season: String, code: String): HallCandidatesResponse =
        client.get("hall/candidates") {
            parameter("season", season)
            parameter("code", code)
        }.body()

    suspend fun awardTitle(body: AwardTitleRequest): HttpResponse = client.post("hall/titles") { setBody(body) }

    suspend fun removeTitle(id: String): HttpResponse = client.delete("hall/titles/$id")

    /**
     * The season is always sent, and the whole CSV is read into a ByteArray.
     */
    suspend fun hallCsv(season: String): ByteArray = client.get("hall/csv") { parameter("season", season) }.body()
}
