package ru.pelvovan.app.ui.common

import ru.pelvovan.app.data.remote.GroupChatItem
import ru.pelvovan.app.data.remote.GroupChatMessage

/** Чаты групп: список, открытая лента и отправка (в одну группу или во все). */
data class GroupChatState(
    val groups: List<GroupChatItem> = emptyList(),
    val groupsLoaded: Boolean = false,
    val groupsError: String? = null,
    val openId: String? = null,
    val openGroup: GroupChatItem? = null,
    val messages: List<GroupChatMessage> = emptyList(),
    val loading: Boolean = false,
    val feedError: String? = null,
    val sending: Boolean = false,
    val sent: Boolean = false,
    val sentCount: Int? = null,
    val error: String? = null,
)
