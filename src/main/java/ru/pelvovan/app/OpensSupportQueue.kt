/*
 * Holds opensSupportQueue as a function value that accepts a nullable String.
 */
package ru.pelvovan.app

private val OpensSupportQueue: (String?) -> Boolean = ::opensSupportQueue
