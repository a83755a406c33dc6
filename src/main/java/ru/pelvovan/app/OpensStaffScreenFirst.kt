/*
 * Holds opensStaffScreen as a function value taking a String and returning Boolean.
 */
package ru.pelvovan.app

private val OpensStaffScreenFirst: (String) -> Boolean = ::opensStaffScreen
