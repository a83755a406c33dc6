/*
 * Same shape as PoolArticleDone: request number, nullable from and to strings.
 */
package ru.pelvovan.app.ui.admin.sections

data class PoolDirectionDone(val request: Int, val from: String?, val to: String?)
