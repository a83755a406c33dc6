/*
 * Serializable class with no properties; it encodes as an empty JSON object.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
class EmptyBody
