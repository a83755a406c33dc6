package ru.pelvovan.app.ui.coach

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.GroupMember
import ru.pelvovan.app.data.remote.MediaPost

// Read and write accessors for the screen's delegated state holders.
private fun State<CoachState>.readCoachState(): CoachState = value

private fun MutableState<String?>.readOpened(): String? = value

private fun MutableState<String?>.writeOpened(value: String?) { this.value = value }

private val MutableState<Boolean>.readFocused: Boolean get() = value

/**
 * Extension properties cannot have backing fields, so each var pairs its setter with a getter that
 * reads the same holder's value.
 */
private var MutableState<Boolean>.writeFocused: Boolean set(value) { this.value = value } get() = value

private val MutableState<MediaPost?>.readRevoking: MediaPost? get() = value

/**
 * Assigning value replaces the holder's content, which Compose treats as a state change and
 * recomposes any reader of that holder.
 */
private var MutableState<MediaPost?>.writeRevoking: MediaPost? set(value) { this.value = value } get() = value

private val MutableState<Group?>.readCapacityOf: Group? get() = value

private var MutableState<Group?>.writeCapacityOf: Group? set(value) { this.value = value } get() = value

private val MutableState<Group?>.readWritingTo: Group? get() = value

private var MutableState<Group?>.writeWritingTo: Group? set(value) { this.value = value } get() = value

private val MutableState<GroupMember?>.readPhoneOf: GroupMember? get() = value

private var MutableState<GroupMember?>.writePhoneOf: GroupMember? set(value) { this.value = value } get() = value

private val MutableState<GroupMember?>.readResetOf: GroupMember? get() = value

private var MutableState<GroupMember?>.writeResetOf: GroupMember? set(value) { this.value = value } get() = value

private val MutableState<Boolean>.readParentBusy: Boolean get() = value

private var MutableState<Boolean>.writeParentBusy: Boolean set(value) { this.value = value } get() = value

private val MutableState<String?>.readParentError: String? get() = value

private var MutableState<String?>.writeParentError: String? set(value) { this.value = value } get() = value

/**
 * Both strings of the pair are set or cleared together, since the holder stores the whole Pair or
 * null.
 */
private val MutableState<Pair<String, String>?>.readTempPass: Pair<String, String>? get() = value

private var MutableState<Pair<String, String>?>.writeTempPass: Pair<String, String>? set(value) { this.value = value } get() = value

private val MutableState<GroupMember?>.readRemindOf: GroupMember? get() = value

private var MutableState<GroupMember?>.writeRemindOf: GroupMember? set(value) { this.value = value } get() = value

/**
 * The member list travels with its group, so later readers see that list as it was when assigned.
 */
private val MutableState<Pair<Group, List<GroupMember>>?>.readRemindAll: Pair<Group, List<GroupMember>>? get() = value

private var MutableState<Pair<Group, List<GroupMember>>?>.writeRemindAll: Pair<Group, List<GroupMember>>? set(value) { this.value = value } get() = value

private val MutableState<Pair<Group, GroupMember>?>.readMoving: Pair<Group, GroupMember>? get() = value

private var MutableState<Pair<Group, GroupMember>?>.writeMoving: Pair<Group, GroupMember>? set(value) { this.value = value } get() = value

private val MutableState<Pair<Group, GroupMember>?>.readChatWith: Pair<Group, GroupMember>? get() = value

private var MutableState<Pair<Group, GroupMember>?>.writeChatWith: Pair<Group, GroupMember>? set(value) { this.value = value } get() = value

private val MutableState<GroupMember?>.readAbsentOf: GroupMember? get() = value

private var MutableState<GroupMember?>.writeAbsentOf: GroupMember? set(value) { this.value = value } get() = value

/** Clears the open chat partner and tells the view model to close the chat. */
private fun closeChatAction(vm: CoachViewModel, chatWith: MutableState<Pair<Group, GroupMember>?>) {
    // The local partner is cleared before the view model is called, so it is already null even if
    // closeChat throws.
    chatWith.writeChatWith = null
    vm.closeChat()
}
