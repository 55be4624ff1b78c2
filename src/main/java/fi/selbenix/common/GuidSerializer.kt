/*
 * Encodes a Guid for kotlinx.serialization as a plain string. Unlike Guid.newGuid, which returns
 * null, decoding text that is not a valid id throws a SerializationException.
 */
package fi.selbenix.common

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Writes a [Guid] as its string form. */
object GuidSerializer : KSerializer<Guid> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("fi.selbenix.common.Guid", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Guid) = encoder.encodeString(value.toString())

    override fun deserialize(decoder: Decoder): Guid {
        val string = decoder.decodeString()
        return Guid.newGuid(string) ?: throw SerializationException("Invalid guid: $string")
    }
}
