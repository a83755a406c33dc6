/*
 * A message plus OverlapDetails; it lacks @Serializable, so it is built in code rather than
 * decoded.
 */
package ru.pelvovan.app.data.remote

data class OverlapAsk(val message: String, val details: OverlapDetails)
