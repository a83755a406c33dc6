package ru.pelvovan.app.ui.admin.sections

// Lane state string constants used by the admin pool week screen.
private const val LANES_CLOSED = "closed"
/**
 * Top-level private constants are visible only inside this file.
 */
private const val LANES_OPEN = "open"
