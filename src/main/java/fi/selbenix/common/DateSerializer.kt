/*
 * Converts a Date to and from an RFC 3339 string through DateFormatProvider, and decoding accepts
 * a wider set of forms than encoding produces.
 */
package fi.selbenix.common

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import java.util.Date

/** A [Date] as an RFC 3339 string; a date without an offset is read as UTC. */
class DateSerializer : KSerializer<Date> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("fi.selbenix.common.Date", PrimitiveKind.STRING)

    /**
     * formatRFC3339 returns null only for a null date, and the value here is non-null, so the !!
     * cannot fail.
     */
    override fun serialize(encoder: Encoder, value: Date) = encoder.encodeString(DateFormatProvider.formatRFC3339(value)!!)

    /**
     * Strings with an offset are tried first. "2024-05-01T12:00:00" fails those patterns and is
     * then read as UTC, while text matching neither raises a SerializationException.
     */
    override fun deserialize(decoder: Decoder): Date {
        val string = decoder.decodeString()
        return DateFormatProvider.parseWithTimeZone(string)
            ?: DateFormatProvider.parseWithoutTimeZone(string)
            ?: throw SerializationException("Invalid date: $string")
    }
}
