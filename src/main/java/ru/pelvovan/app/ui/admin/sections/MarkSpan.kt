/*
 * Holds one span's outer and inner bounds, star flags as bits, and depth.
 */
package ru.pelvovan.app.ui.admin.sections

internal data class MarkSpan(
  val start: Int,
  val innerStart: Int,
  val innerEnd: Int,
  val end: Int,
  val stars: Int,
  val depth: Int,
  ) {
  fun has(bit: Int) = stars and bit != 0
  /**
   * Inclusive on both ends: true when s..e lies within start..end.
   */
  fun covers(s: Int, e: Int) = start <= s && e <= end
}
