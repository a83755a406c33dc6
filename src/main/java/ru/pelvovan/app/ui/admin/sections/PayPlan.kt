/*
 * Declares an immutable value type with four defaulted fields.
 */
package ru.pelvovan.app.ui.admin.sections

/**
 * Every parameter has a default, so PayPlan() needs no arguments.
 */
data class PayPlan(
  val amount: Double? = null,
  val fixReceipt: Boolean = false,
  val over: String? = null,
  val before: Double = 0.0,
)
