package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.setBody

/**
 * Paths are relative, so the client must supply the base URL.
 */
class ApiService(private val client: HttpClient) {
	/** Sends [body] as a PATCH for slot [slotId]. */
	suspend fun moveSlot(slotId: String, body: SlotRequest): SlotResponse =
		client.patch("groups/slots/$slotId") {
			// Serializing this object needs content negotiation installed on the client; no
			// content type is set here.
			setBody(body)
		}.body()

	/** Deletes slot [slotId]. */
	suspend fun removeSlot(slotId: String): SlotResponse =
		client.delete("groups/slots/$slotId").body()

	// ─── Group management ─────────────────────────────────────────────────────

	suspend fun groupMembers(groupId: String): GroupMembersResponse =
		client.get("groups/$groupId/members").body()

}
