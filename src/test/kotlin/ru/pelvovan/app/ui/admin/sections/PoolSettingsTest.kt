/*
 * Exercises PoolSettingsViewModel and PoolAnnouncementsViewModel against the server OwnServerClass
 * supplies as own, with no UI. Each test builds a fresh admin api through api(), calls save or
 * action methods, and waits on state for the expected reload or message. saved also waits for
 * saving to end and loaded to be present, so no check reads a state in the middle of a save. Some
 * tests write rows straight into own.pool.db, or sign a coach in on a second api, to set up what
 * the admin then sees.
 */
package ru.pelvovan.app.ui.admin.sections

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import javax.imageio.ImageIO
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.double
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.TestPool
import ru.pelvovan.app.TestPool.signIn
import ru.pelvovan.app.data.remote.CoachPersonalRequest
import ru.pelvovan.app.data.remote.CoachProfileData
import ru.pelvovan.app.data.remote.PoolChecklistCategory
import ru.pelvovan.app.data.remote.PoolChecklistForm
import ru.pelvovan.app.data.remote.PoolClosureRequest
import ru.pelvovan.app.data.remote.PoolDirectionRequest
import ru.pelvovan.app.data.remote.PoolInfoForm
import ru.pelvovan.app.data.remote.PoolPricesRequest
import ru.pelvovan.app.data.remote.PoolRule
import ru.pelvovan.app.data.remote.PoolRulesForm
import ru.pelvovan.app.data.remote.PoolStageForm
import ru.pelvovan.app.data.remote.PoolTimelineForm
import ru.pelvovan.app.data.remote.priceJson
import ru.pelvovan.app.data.remote.submitCoachProfile
import ru.pelvovan.server.obj
import ru.pelvovan.app.OwnServerClass

/** «Настройки бассейна» through PoolSettingsViewModel, on a stand-in server of its own (closing cancels sessions). */
class PoolSettingsTest : OwnServerClass() {
    /**
     * Each call makes a new container and signs in as admin before returning its api.
     */
    private fun api() = TestPool.newPool(base = own.baseUrl).also { runBlocking { it.signIn("admin") } }.api

    /**
     * Starts the load and blocks until some settings have arrived.
     */
    private fun settings() = PoolSettingsViewModel(api()).apply { load(); state.await { it.loaded != null } }

    private fun PoolSettingsViewModel.saved(test: (PoolSettingsState) -> Boolean) = state.await { !it.saving && it.loaded != null && test(it) }

    @Test
    fun poolInfoAndWaterTemperatureAreSavedAndReadBack() {
        val vm = settings()
        vm.saveInfo(PoolInfoForm(address = "ул. Новая, 2", mapUrl = "https://yandex.ru/maps/1", lanes = "6", vkUrl = "https://vk.com/pool")) {}
        val info = vm.saved { it.loaded!!.info.address == "ул. Новая, 2" }.loaded!!.info
        // The lanes field is sent as the string "6" and read back as the number 6.0.
        assertEquals(6.0, info.lanes)
        assertEquals("https://vk.com/pool", info.vkUrl)
        vm.saveWater("28.5")
        val water = vm.saved { it.loaded!!.water?.measured == true }.loaded!!.water!!
        // Water is sent as the string "28.5". The wait is for measured to become true, and the
        // value must come back unchanged.
        assertEquals("28.5", water.tempC)
    }

    @Test
    fun timelineRulesAndChecklistAreSavedAndReadBack() {
        val vm = settings()
        vm.saveTimeline(PoolTimelineForm(listOf(PoolStageForm("Зал", "15", "Разминка")), "Сначала зал", emptyList())) {}
        // Stage minutes are typed as "15" and come back as the integer 15.
        assertEquals(15, vm.saved { it.loaded!!.timeline.note == "Сначала зал" }.loaded!!.timeline.stages.single().minutes)
        vm.saveRules(PoolRulesForm(listOf(PoolRule("Справка", "Нужна до первой тренировки")), emptyList())) {}
        vm.saved { it.loaded!!.rules.items.map(PoolRule::title) == listOf("Справка") }
        vm.saveChecklist(PoolChecklistForm(listOf(PoolChecklistCategory("Вода", listOf("Шапочка", "Очки"))), emptyList())) {}
        vm.saved { it.loaded!!.checklist.categories.singleOrNull()?.items == listOf("Шапочка", "Очки") }
    }

    @Test
    fun directionsAreAddedEditedReorderedAndDeleted() {
        val vm = settings()
        vm.saveDirection(null, PoolDirectionRequest("Плавание"))
        val added = vm.saved { s -> s.directionDone != null && s.loaded!!.directions.any { it.title == "Плавание" } }.directionDone!!
        // The first result is handed back before the second save. The second result's
        // directionDone.to must then equal the id of the direction listed last.
        vm.directionDoneTaken(added)
        vm.saveDirection(null, PoolDirectionRequest("Аквааэробика"))
        val second = vm.saved { s -> s.directionDone != null && s.loaded!!.directions.size == 2 }
        assertEquals(second.loaded!!.directions.last().id, second.directionDone!!.to)
        val first = second.loaded!!.directions.first()
        // Renames the first direction and marks it inactive. The reload must show both changes.
        vm.saveDirection(first.id, PoolDirectionRequest("Плавание для малышей", active = false))
        vm.saved { s -> s.loaded!!.directions.any { it.title == "Плавание для малышей" && !it.active } }
        // Moving the first of two directions by 1 makes it the last.
        vm.moveDirection(first.id, 1)
        vm.saved { s -> s.loaded!!.directions.map { it.id }.last() == first.id }
        // The move shows at once; the delete waits until the server has the new order.
        runBlocking { withTimeout(10_000) { while ((own.pool.db.table("directions")[first.id]!!["sort"] as JsonPrimitive).double != 2.0) delay(20) } }
        vm.deleteDirection(first.id)
        assertEquals(listOf("Аквааэробика"), vm.saved { s -> s.loaded!!.directions.size == 1 }.loaded!!.directions.map { it.title })
    }

    @Test
    fun pricesOfAYearAreSaved() {
        val vm = PoolSettingsViewModel(api())
        vm.loadPrices()
        // The last year in the loaded list is the one whose prices are set here.
        val next = vm.state.await { it.prices != null }.prices!!.years.last()
        vm.savePrices(next.schoolYear, next.label, PoolPricesRequest(4500.0, 4000.0, 600.0, priceJson(null), null)) {}
        val saved = vm.state.await { s -> s.prices!!.years.last().saved }.prices!!.years.last()
        assertEquals(4500.0, saved.firstChild, 0.0)
        // The saved row's firstChild must match the 4500 sent, and the info message names the
        // year's label.
        assertEquals("Цены на ${next.label} сохранены", vm.state.await { it.info != null }.info)
    }

    @Test
    fun closurePreviewCountsTheSessionsAndAStalePreviewIsCleared() {
        val day = LocalDate.now().plusDays(40).toString()
        // Adds a planned session 40 days ahead, so the closure preview has exactly one session on
        // that day.
        own.pool.db.table("sessions").add(obj("date" to day, "starts_at" to "17:00", "status" to "planned", "group_id" to "g1"))
        val vm = PoolSettingsViewModel(api())
        val ask = PoolClosureRequest(day, day, "sanitary")
        vm.preview(ask)
        // Waiting for previewTarget to equal ask ensures the preview read belongs to this request.
        val counted = vm.state.await { it.previewTarget == ask }.preview!!
        assertEquals(1, counted.sessions)
        assertTrue(counted.message.contains("Санитарный день"))
        vm.preview(null)
        // A null request clears the preview once loading ends.
        assertNull(vm.state.await { !it.previewLoading }.preview)
    }

    @Test
    fun poolIsClosedWithAMessageAndReopened() {
        val day = LocalDate.now().plusDays(50).toString()
        own.pool.db.table("sessions").add(obj("date" to day, "starts_at" to "17:00", "status" to "planned", "group_id" to "g1"))
        val vm = PoolSettingsViewModel(api())
        vm.closePool(PoolClosureRequest(day, day, "other", "Соревнования", "Бассейн закрыт на соревнования", notifyExisting = true)) {}
        val closed = vm.state.await { it.info?.startsWith("Бассейн закрыт") == true && it.closures != null }
        // Closing the day cancels the one added session. The message reports the cancellations and
        // how many parents it was sent to.
        assertEquals("Бассейн закрыт: отменено тренировок — 1, сообщение ушло родителям: 2", closed.info)
        val closure = closed.closures!!.items.first()
        vm.reopenPool(closure.id)
        // Reopening marks the closure with canceledAt instead of removing it from the list.
        vm.state.await { s -> s.closures!!.items.first { it.id == closure.id }.canceledAt != null }
    }

    @Test
    fun mediaUploadKeepsAPhotoAndRefusesOtherFiles() {
        val vm = PoolSettingsViewModel(api())
        vm.uploadMedia(PickedFile("note.txt", "text/plain", "hello".toByteArray()), 0, "f/media")
        // A text file is refused with the message naming the allowed photo and video types.
        assertEquals("Для сайта подходят фото JPEG или PNG и видео MP4 или MOV", vm.state.await { !it.uploading && it.error != null }.error)
        // Builds an 8×8 PNG in memory, so the upload carries a real image.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        vm.uploadMedia(PickedFile("pool.png", "image/png", png), 0, "f/media")
        val s = vm.state.await { it.uploaded != null }
        assertEquals("f/media", s.uploaded!!.slot)
        // The PNG comes back filed under the requested slot, and state.media records it as
        // image/jpeg.
        assertEquals("image/jpeg", s.media[s.uploaded!!.id])
        vm.uploadMedia(PickedFile("pool.png", "image/png", png), 10, "f/media")
        // state.value is read without waiting, so the limit of 10 must be applied before
        // uploadMedia returns.
        assertEquals("Фото и видео — не больше 10", vm.state.value.error)
    }

    @Test
    fun aSubmittedCoachProfileIsReturnedThenApprovedAndThePersonalLinkSaved() {
        val coach = TestPool.newPool(base = own.baseUrl).also { runBlocking { it.signIn("coach") } }.api
        val vm = PoolSettingsViewModel(api())
        // The coach submits the profile through a second api signed in as coach.
        runBlocking { coach.submitCoachProfile(CoachProfileData("Пётр Смирнов", motto = "Вода любит смелых")) }
        vm.loadCoaches()
        val pending = vm.state.await { s -> s.coaches?.items?.any { it.pending != null } == true }.coaches!!.items.first { it.pending != null }
        vm.rejectCoach(pending.pending!!.id, "Нужно фото") {}
        // Returning the profile sets the info message and leaves no row with a pending profile.
        vm.state.await { s -> s.info == "Анкета возвращена тренеру" && s.coaches!!.items.none { it.pending != null } }
        val again = runBlocking { coach.submitCoachProfile(CoachProfileData("Пётр Смирнов", motto = "Вода любит смелых")) }
        vm.approveCoach(again.id!!, CoachProfileData("Пётр Смирнов", motto = "Вода любит сильных")) {}
        // A second submission is approved with an edited motto, and the stored profile must carry
        // the edit.
        val approved = vm.state.await { s -> s.info == "Анкета одобрена с правками" && !s.saving }.coaches!!.items.first { it.userId == pending.userId }
        assertEquals("Вода любит сильных", approved.profile!!.motto)
        vm.saveCoachPersonal(pending.userId, CoachPersonalRequest(enabled = true))
        vm.state.await { it.info == "Отмечено: ведёт персональные тренировки" }
        // Turning on personal training and then setting its link are two separate saves, each with
        // its own message.
        vm.saveCoachPersonal(pending.userId, CoachPersonalRequest(url = "https://pool.example/personal"))
        val row = vm.state.await { it.info == "Ссылка на запись сохранена" }.coaches!!.items.first { it.userId == pending.userId }
        assertEquals("https://pool.example/personal", row.personal.url)
    }

    @Test
    fun siteAnnouncementsAreListed() {
        val vm = PoolAnnouncementsViewModel(api())
        vm.load()
        // Waits only for the load to end; the list must then contain an announcement with that
        // title.
        assertTrue(vm.state.await { !it.loading }.items.any { it.title == "Новогоднее расписание" })
    }
}
