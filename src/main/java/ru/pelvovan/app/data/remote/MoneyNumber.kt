/*
 * Double serializer for money amounts: JSON input is read as a raw element and its text parsed,
 * while other formats decode directly.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive

/**
 * Суммы в JSON могут приходить как числом, так и строкой.
 * Этот сериализатор терпит и число, и строку; нечисловое значение даёт 0.0.
 */
object MoneyNumber : KSerializer<Double> {
    override val descriptor = PrimitiveSerialDescriptor("ru.pelvovan.app.MoneyNumber", PrimitiveKind.DOUBLE)

    override fun deserialize(decoder: Decoder): Double {
        // Non-JSON decoders skip the tolerant path and read a plain double.
        val jsonDecoder = decoder as? JsonDecoder ?: return decoder.decodeDouble()
        val el = jsonDecoder.decodeJsonElement()
        val prim = el as? JsonPrimitive ?: return 0.0
        // content drops string quotes, so "12.5" and 12.5 both parse to 12.5.
        val raw = prim.content
        val asDouble = raw.toDoubleOrNull()
        return asDouble ?: 0.0
    }

    /**
     * Output is written as a JSON number even when the input was a string.
     */
    override fun serialize(encoder: Encoder, value: Double) = encoder.encodeDouble(value)
}
