package ru.pelvovan.app.ui.client

/** Возвращённая заявка. */
internal data class ReturnedRequest(
    val id: String,
    val kind: String,
    val athleteId: String,
    val note: String?,
    /** id группы заявки. */
    val groupId: String?,
    /** Название группы. */
    val groupName: String?,
)
