package ru.pelvovan.app.core.design

/**
 * A file shown in [FileViewer]: loading until its bytes arrive. text marks a file still being
 * built as text (a table) on the server; name and kindLabel are the names some screens give it.
 */
data class ViewedFile(
    val id: String = "",
    val title: String = "",
    val loading: Boolean = false,
    val bytes: ByteArray? = null,
    val mime: String? = null,
    val text: Boolean = false,
    val name: String? = null,
    val kindLabel: String? = null,
)
