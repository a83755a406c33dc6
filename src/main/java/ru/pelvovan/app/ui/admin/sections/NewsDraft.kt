package ru.pelvovan.app.ui.admin.sections

/** Черновик редактируемой новости. */
data class NewsDraft(
    val session: Long = 0L,
    val id: String? = null,
    val published: Boolean = false,
    val publishedAt: String? = null,
    val title: String = "",
    val body: String = "",
    val images: List<DraftImage> = emptyList(),
    val dirty: Boolean = false,
    val titleError: String? = null,
    val bodyError: String? = null,
)
