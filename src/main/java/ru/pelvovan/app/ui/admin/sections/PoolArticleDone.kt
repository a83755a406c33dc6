/*
 * Carries a request number with optional from and to text values.
 */
package ru.pelvovan.app.ui.admin.sections

data class PoolArticleDone(val request: Int, val from: String?, val to: String?)
