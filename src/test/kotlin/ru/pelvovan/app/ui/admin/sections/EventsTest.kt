/*
 * Tests EventsViewModel against the signed-in test server: creating, editing and deleting events,
 * the roster of signed-up children, receipt PDFs and cover images. Each action is followed by
 * state.await on the message or list it should produce. The created helper finds a new event by
 * its title, because its id comes from the server.
 */
package ru.pelvovan.app.ui.admin.sections

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.data.remote.EventForm

class EventsTest {
    private fun created(vm: EventsViewModel, title: String) =
        vm.state.await { s -> s.items.any { it.title == title } }.items.first { it.title == title }

    @Test
    fun eventIsCreatedEditedAndDeleted() {
        val vm = EventsViewModel(signedIn().api)
        vm.create(EventForm(title = "Весёлые старты", startsOn = "2027-01-20", price = 500))
        val e = created(vm, "Весёлые старты")
        vm.edit(e.id, EventForm(title = "Весёлые старты", startsOn = "2027-01-21"))
        vm.state.await { it.message == "Сохранено" }
        // Reloads the list before checking for the new start date.
        vm.refresh()
        vm.state.await { s -> s.items.any { it.id == e.id && it.startsOn == "2027-01-21" } }
        vm.delete(e.id)
        vm.state.await { s -> s.message == "Мероприятие удалено" && s.items.none { it.id == e.id } }
    }

    @Test
    fun rosterSignsUpMarksPaidAndSignsOut() {
        val vm = EventsViewModel(signedIn().api)
        vm.create(EventForm(title = "Эстафета", startsOn = "2027-02-01", price = 300))
        val e = created(vm, "Эстафета")
        vm.openEvent(e)
        vm.signUp(e.id, "a1")
        val m = vm.state.await { s -> s.members.any { it.athleteId == "a1" } }.members.first { it.athleteId == "a1" }
        // setPaid takes the member row itself, so the row is read from state after the sign-up.
        vm.setPaid(e.id, m, true)
        vm.state.await { s -> s.members.any { it.athleteId == "a1" && it.paidAt != null } }
        vm.signOut(e.id, "a1")
        assertEquals("Убрали из списка", vm.state.await { s -> s.members.isEmpty() && s.message == "Убрали из списка" }.message)
    }

    @Test
    fun receiptsOpenAsPdf() {
        val vm = EventsViewModel(signedIn().api)
        vm.create(EventForm(title = "Праздник воды", startsOn = "2027-03-01"))
        val e = created(vm, "Праздник воды")
        vm.receipts(e, null)
        // Receipts open as a viewed file whose bytes begin with the PDF header.
        val file = vm.state.await { it.viewing?.bytes != null }.viewing!!
        assertTrue(file.bytes!!.decodeToString().startsWith("%PDF"))
    }

    @Test
    fun coverIsUploadedKeptOnTheEventAndAWrongTypeRefused() {
        val vm = EventsViewModel(signedIn().api)
        vm.startCover(null)
        vm.pickCover(PickedFile("note.txt", "text/plain", "нет".toByteArray()))
        // A text file is refused by its type with a message.
        vm.state.await { it.message == "Картинка — фото JPG или PNG" }
        // An 8×8 RGB image written as PNG by ImageIO, so the bytes are a picture that can be
        // decoded.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        vm.pickCover(PickedFile("cover.png", "image/png", png))
        // The upload yields the cover id, which the event form then carries.
        val id = vm.state.await { it.cover?.id != null }.cover!!.id!!
        vm.create(EventForm(title = "С обложкой", startsOn = "2027-04-01", coverId = id))
        assertEquals(id, created(vm, "С обложкой").coverId)
        // Opening the cover again by its id loads its bitmap back.
        vm.startCover(id)
        vm.state.await { it.cover?.bitmap != null }
    }
}
