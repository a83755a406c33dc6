/*
 * Serializer that reads an id given as a JSON string or number into a String and always writes it
 * back as a string.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive

/** Идентификатор, который в JSON приходит то строкой, то числом: читается как текст. */
object IdText : KSerializer<String> {
    override val descriptor = PrimitiveSerialDescriptor("ru.pelvovan.app.IdText", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): String {
        // Non-JSON formats fall back to a plain string read.
        val jsonDecoder = decoder as? JsonDecoder ?: return decoder.decodeString()
        // A number 17 gives "17"; an object or array is not a JsonPrimitive and yields "".
        return (jsonDecoder.decodeJsonElement() as? JsonPrimitive)?.content.orEmpty()
    }

    override fun serialize(encoder: Encoder, value: String) = encoder.encodeString(value)
}
