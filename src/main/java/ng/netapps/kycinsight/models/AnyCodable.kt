/*
 * Holds any JSON value a schema or a user may supply: null, string, number, boolean, array or
 * object. The typed accessors give the held value when it is of that kind, else null, and toJson
 * turns it back into a JsonElement. AnyCodableSerializer reads and writes it through JsonElement,
 * so it works with the Json format only.
 */
package ng.netapps.kycinsight.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.double

sealed class AnyCodable {
    object Null : AnyCodable()
    data class StringValue(val value: String) : AnyCodable()
    data class NumberValue(val value: Double) : AnyCodable()
    data class BoolValue(val value: Boolean) : AnyCodable()
    data class ArrayValue(val value: List<AnyCodable>) : AnyCodable()
    data class ObjectValue(val value: Map<String, AnyCodable>) : AnyCodable()

    val stringValue: String? get() = (this as? StringValue)?.value
    val boolValue: Boolean? get() = (this as? BoolValue)?.value
    val arrayValue: List<AnyCodable>? get() = (this as? ArrayValue)?.value
    val dictValue: Map<String, AnyCodable>? get() = (this as? ObjectValue)?.value

    /** Whole numbers are written without a decimal part, so a number read as 3 is written as 3. */
    fun toJson(): JsonElement = when (this) {
        Null -> JsonNull
        is StringValue -> JsonPrimitive(value)
        is NumberValue -> if (value % 1.0 == 0.0 && value in LONG_RANGE) JsonPrimitive(value.toLong()) else JsonPrimitive(value)
        is BoolValue -> JsonPrimitive(value)
        is ArrayValue -> JsonArray(value.map { it.toJson() })
        is ObjectValue -> JsonObject(value.mapValues { it.value.toJson() })
    }

    companion object {
        private val LONG_RANGE = -9.0e15..9.0e15

        fun fromJson(element: JsonElement): AnyCodable = when (element) {
            JsonNull -> Null
            is JsonPrimitive -> when {
                element.isString -> StringValue(element.content)
                element.booleanOrNull != null -> BoolValue(element.booleanOrNull!!)
                else -> NumberValue(element.double)
            }
            is JsonArray -> ArrayValue(element.map { fromJson(it) })
            is JsonObject -> ObjectValue(element.mapValues { fromJson(it.value) })
        }
    }
}

object AnyCodableSerializer : KSerializer<AnyCodable> {
    override val descriptor: SerialDescriptor = JsonElement.serializer().descriptor

    override fun deserialize(decoder: Decoder): AnyCodable =
        AnyCodable.fromJson(decoder.decodeSerializableValue(JsonElement.serializer()))

    override fun serialize(encoder: Encoder, value: AnyCodable) =
        encoder.encodeSerializableValue(JsonElement.serializer(), value.toJson())
}
