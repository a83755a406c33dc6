/*
 * Runs each parent job of ClientViewModel against this class's own server and seeded family,
 * because these jobs change the family's rows. pool signs in either the default client or a parent
 * given by phone and password. Each test then calls view-model actions and waits on the state
 * through await, which fails with the last state after ten seconds. Some tests also act as the
 * admin or as a second parent through their own containers and then refresh the first model to see
 * the change.
 */
package ru.pelvovan.app.ui.client

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.PoolContainer
import ru.pelvovan.app.TestPool
import ru.pelvovan.app.TestPool.signIn
import ru.pelvovan.app.data.remote.GuardianAskBody
import ru.pelvovan.app.data.remote.LoginRequest
import ru.pelvovan.app.data.remote.NewRequest
import ru.pelvovan.app.data.remote.askGuardianAccess
import ru.pelvovan.app.data.remote.markPaid
import ru.pelvovan.app.OwnServerClass

/**
 * Each client job from the start: the program's view model against a stand-in server of its own (these jobs change the
 * family's seeded rows, and other classes change them too), signed in as a seeded parent.
 */
class ClientJobsTest : OwnServerClass() {
    /**
     * With no phone it signs in the default client; with a phone it logs in through the API and
     * saves that session.
     */
    private fun pool(phone: String? = null, password: String = ""): PoolContainer = TestPool.newPool(base = own.baseUrl).also { p ->
        runBlocking { if (phone == null) p.signIn("client") else p.session.save(p.api.login(LoginRequest(phone, password))) }
    }

    private fun model(p: PoolContainer = pool()) = ClientViewModel(p.api)

    /** Waits until [test] holds for the model's state; fails after 10 s. */
    private fun ClientViewModel.await(test: (ClientState) -> Boolean): ClientState =
        runBlocking { withTimeoutOrNull(10_000) { state.first(test) } } ?: throw AssertionError("State never came: ${state.value}")

    /**
     * Waits until the child shows up, then returns them.
     */
    private fun ClientViewModel.child(name: String) = await { s -> s.athletes.any { it.firstName == name } }.athletes.first { it.firstName == name }

    /**
     * A three-byte attachment named and typed as PNG, used for uploads and for the chat question.
     */
    private val png = PickedFile("photo.png", "image/png", byteArrayOf(1, 2, 3))

    @Test
    fun homeListsTheChildrenAndWhatToDo() {
        val vm = model()
        // Waits for both children, loading finished and info for each of the two, so inboxItems
        // sees complete data.
        val s = vm.await { it.athletes.size == 2 && !it.loading && it.info.size == 2 }
        assertEquals(setOf("Маша", "Ваня"), s.athletes.map { it.firstName }.toSet())
        // Pairs each inbox kind with the child's first name; the list is also the failure message.
        val kinds = inboxItems(s).map { it.kind to it.athlete?.firstName }
        assertTrue(kinds.toString(), (InboxKind.Returned to "Ваня") in kinds)
        assertTrue(kinds.toString(), (InboxKind.Recalc to "Маша") in kinds)
    }

    @Test
    fun certificateUploadReachesTheChildsCard() {
        val vm = model()
        val masha = vm.child("Маша")
        // After the upload, fileSent is awaited first, then the certificate showing as pending on
        // the child's card.
        vm.uploadCertificateFile(masha, CertKind.ENTEROBIASIS.key, null, null, png)
        vm.await { it.fileSent }
        vm.await { s -> s.infoOf(masha).certificates.any { it.kind == "enterobiasis" && it.status == "pending" } }
    }

    @Test
    fun paymentQrOpensADisputeMarksTheReceiptAndTheOfficesPaymentsSettleIt() = runBlocking {
        val vm = model()
        val masha = vm.child("Маша")
        val receipt = vm.await { it.infoOf(masha).receipts.items.isNotEmpty() }.infoOf(masha).receipts.items.first()
        // A file opened while another still loads shows its own bytes, whatever the first one's answer.
        vm.openFile("nope", "Другой файл")
        vm.openFile(receipt.qrAttachmentId!!, "QR для оплаты")
        // The title shows that the viewer holds the second file, not the one opened first.
        assertEquals("QR для оплаты", vm.await { it.viewing?.loading == false && it.viewing?.bytes != null }.viewing?.title)
        vm.disputeReceipt(masha, receipt, "Уже оплатили наличными")
        vm.await { s -> s.infoOf(masha).receipts.items.any { it.id == receipt.id && it.disputed } }
        // The receipt is paid once that month's payments reach its amount, and leaves the home's list.
        val office = TestPool.newPool(base = own.baseUrl).also { it.signIn("admin") }
        val mashasReceipt = { s: ClientState -> inboxItems(s).any { it.kind == InboxKind.Receipt && it.athlete?.id == masha.id } }
        // Pays the receipt's amount minus 1000, so the receipt stays unpaid and stays in the
        // inbox.
        office.api.markPaid("a1", receipt.period, "cash", amount = receipt.amount!!.toDouble() - 1000)
        // refresh reloads, so the admin's payment shows in the client's state.
        vm.refresh()
        val part = vm.await { !it.loading }
        assertTrue(part.infoOf(masha).receipts.items.first { it.id == receipt.id }.paidAt == null && mashasReceipt(part))
        // The remaining 1000 brings the total up to the amount; confirmOverlap is passed for this
        // second payment in the same month.
        office.api.markPaid("a1", receipt.period, "cash", confirmOverlap = true, amount = 1000.0)
        vm.refresh()
        val paid = vm.await { !it.loading }
        assertTrue(paid.infoOf(masha).receipts.items.first { it.id == receipt.id }.paidAt != null && !mashasReceipt(paid))
    }

    @Test
    fun returnedRequestIsFixedAndSentAgain() {
        val vm = model()
        vm.await { s -> s.requests.any { it.status == "returned" } }
        vm.openFix("a2")
        // Editing waits until the prefill has finished.
        vm.await { it.fix?.prefilling == false }
        vm.editFix { it.copy(year = "2016") }
        vm.sendFix()
        val s = vm.await { it.fix == null && it.requests.none { r -> r.status == "returned" } }
        // After sending again, a2's request goes back to "pending".
        assertEquals("pending", s.requests.first { it.athleteId == "a2" }.status)
    }

    @Test
    fun makeupSlotsAndWarningsAboutAVisit() {
        val vm = model()
        vm.loadMakeupSlots("a1")
        vm.await { it.makeupSlots != null }
        vm.loadVisits()
        // The booking id ending "-a1" picks a1's visit.
        val visit = vm.await { s -> s.visits.any { it.bookingId.endsWith("-a1") } }.visits.first { it.bookingId.endsWith("-a1") }
        // A warning with no minutes cancels the visit; with 10 it marks the visit late, and the
        // notice names the minutes.
        vm.warnVisit(visit, null)
        vm.await { s -> s.visits.any { it.bookingId == visit.bookingId && it.status == "canceled" } }
        vm.warnVisit(vm.state.value.visits.first { it.bookingId == visit.bookingId }, 10)
        vm.await { s -> s.visits.any { it.bookingId == visit.bookingId && it.status == "late" } }
        assertTrue(vm.state.value.notice.orEmpty().startsWith("Тренер предупреждён: опоздаете на 10 мин."))
    }

    @Test
    fun coachIsRatedForThePastTraining() {
        val vm = model()
        val review = vm.await { it.reviews.isNotEmpty() }.reviews.first()
        // Once rated, the review leaves the list and a thank-you notice shows.
        vm.rateCoach(review.reviewId, 5, "")
        vm.await { s -> s.reviews.none { it.reviewId == review.reviewId } && s.notice == "Спасибо за оценку!" }
    }

    @Test
    fun visitPlanTakesAndDropsASlot() {
        val vm = model()
        vm.loadPlan("a1")
        val slot = vm.await { s -> s.groups.isNotEmpty() && s.plans.containsKey("a1") }.groups.first { it.id == "g1" }.slots.first()
        // Toggling the same slot twice first takes it and then drops it.
        vm.togglePlan("a1", slot.id)
        vm.await { s -> s.plans["a1"].orEmpty().any { it.id == slot.id } }
        vm.togglePlan("a1", slot.id)
        vm.await { s -> s.plans["a1"].orEmpty().none { it.id == slot.id } }
    }

    @Test
    fun childRemovalGoesToTheAdministratorAsARequest() {
        // Logs in as another seeded parent by phone and password.
        val vm = model(pool("79000000008", "123456"))
        val artem = vm.child("Артём")
        vm.removeChild(artem)
        vm.await { s -> s.requests.any { it.kind == "remove_child" && it.athleteId == artem.id && it.status == "pending" } && !s.busy }
    }

    @Test
    fun progressShowsPastTrainingsAndMyRequests() {
        val vm = model()
        vm.loadHistory("a1")
        vm.await { it.history["a1"].orEmpty().isNotEmpty() && it.requests.isNotEmpty() }
    }

    @Test
    fun messageToThePoolAppearsInTheChat() {
        val vm = model()
        vm.ask("Можно перейти в вечернюю группу?", png)
        vm.await { s -> s.askSent && s.chat.any { it.text == "Можно перейти в вечернюю группу?" && it.mine } }
    }

    @Test
    fun notificationsAreListedAndCleared() {
        val vm = model()
        vm.loadNotifications()
        vm.await { it.notifications.isNotEmpty() }
        vm.clearNotifications(all = true)
        vm.await { it.notifications.isEmpty() && it.notice == "Сообщения удалены." }
    }

    @Test
    fun anketaIsSavedAndBuildsADocument() {
        val vm = model()
        val masha = vm.child("Маша")
        vm.openDocuments(masha)
        vm.await { it.documents?.loading == false }
        vm.editDocuments(mapOf("child_fio" to "Иванова Маша", "child_birth_date" to "01.03.2015", "customer_fio" to "Иванова Анна",
            "customer_phone" to "+7-900-000-00-01", "address_actual" to "ул. Водная, 2"))
        vm.saveDocuments()
        vm.await { it.documents?.isSaved == true && it.documents?.dirty == false }
        vm.openDocument(DOC_KINDS.first())
        vm.await { it.viewing?.bytes?.isNotEmpty() == true }
    }

    @Test
    fun signupRequestIsSent() {
        val p = pool()
        val vm = model(p)
        vm.child("Маша")
        // The draft is created straight through the API, then submitted through the view model.
        val draft = runBlocking { p.api.createRequest(NewRequest(kind = "signup", athleteId = "a1", groupId = "g1")) }
        vm.submitRequest(draft.id)
        vm.await { s -> s.savedNotice != null && s.requests.any { it.id == draft.id && it.status == "pending" } }
    }

    @Test
    fun photoConsentIsRecorded() {
        val vm = model()
        val vanya = vm.child("Ваня")
        vm.setPhotoConsent(vanya, false)
        // The answer is recorded as false.
        vm.await { s -> s.athletes.any { it.id == vanya.id && it.photoConsent == false } }
    }

    @Test
    fun eventSignupAndCancel() {
        val vm = model()
        vm.loadEvents()
        val event = vm.await { it.events.isNotEmpty() }.events.first()
        // Signs the child up for the event and then cancels; the event's mine list gains and then
        // loses the child.
        vm.signUpForEvent(event.id, "a2")
        vm.await { s -> s.events.first { it.id == event.id }.mine.any { it.athleteId == "a2" } }
        vm.cancelEventSignup(event.id, "a2")
        vm.await { s -> s.events.first { it.id == event.id }.mine.none { it.athleteId == "a2" } }
    }

    @Test
    fun coachsPhotoOpensAndIsHidden() {
        val vm = model()
        vm.loadMedia()
        val post = vm.await { it.media.isNotEmpty() && !it.mediaLoading }.media.first()
        vm.openShot(post, post.files.first())
        vm.await { it.viewingPostId == post.id && it.viewing?.loading == false }
        // Hiding a post removes it from the media list.
        vm.hideShot(post)
        vm.await { s -> s.media.none { it.id == post.id } }
    }

    @Test
    fun awardsOfTheSelectedChild() {
        val vm = model()
        vm.child("Маша")
        // awards belong to the selected child, so the child is selected before loadAwards.
        vm.select(vm.state.value.athletes.first { it.firstName == "Маша" })
        vm.loadAwards()
        assertEquals(1, vm.await { it.awards != null }.awards!!.medals)
    }

    @Test
    fun secondParentIsInvitedAcceptsAndIsRemoved() {
        val main = model()
        val masha = main.child("Маша")
        // The main parent's invite gives a link; a second parent, logged in separately, accepts it
        // by URL.
        main.createGuardianInvite(masha, "Сергей Морозов", "9000000008")
        val link = main.await { it.guardianLinkShown != null }.guardianLinkShown!!
        val second = model(pool("79000000008", "123456"))
        second.acceptGuardianInvite(link.url)
        second.await { s -> s.athletes.any { it.id == masha.id && it.guarded } }
        // Refreshes the main model so it sees the new guardian, then unlinks them.
        main.refresh()
        val guardian = main.await { s -> s.guardians?.guardians.orEmpty().any { it.athleteId == masha.id } }.guardians!!.guardians.first()
        main.unlinkGuardian(guardian)
        main.await { s -> s.guardians?.guardians.orEmpty().none { it.athleteId == masha.id } }
    }

    @Test
    fun accessAskIsApprovedByTheMainParent() {
        val asker = pool("79000000008", "123456")
        // The second parent asks for access by the child's first name and birth date.
        runBlocking { asker.api.askGuardianAccess(GuardianAskBody(firstName = "Ваня", birthDate = "2017-08-15")) }
        val main = model()
        val ask = main.await { s -> s.guardians?.requests.orEmpty().any { it.athleteId == "a2" } }.guardians!!.requests.first()
        main.approveGuardianRequest(ask)
        main.await { it.notice == "Доступ дан." }
        // After approval, the asker's own model lists the child.
        model(asker).await { s -> s.athletes.any { it.id == "a2" } }
    }
}
