/*
 * Reads and writes a nullable URL as a nullable string for kotlinx.serialization, so a bad or
 * empty stored value loads as null instead of failing the whole decode.
 */
package fi.selbenix.common

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.nullable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import java.net.MalformedURLException
import java.net.URL

/** An optional [URL]: null, an empty string and a malformed URL all read as null. */
@OptIn(ExperimentalSerializationApi::class)
object OptionalUrlSerializer : KSerializer<URL?> {
    /**
     * Nullable string descriptor, so formats know the field may hold null.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("fi.selbenix.common.OptionalURL", PrimitiveKind.STRING).nullable

    override fun serialize(encoder: Encoder, value: URL?) {
        if (value == null) encoder.encodeNull() else encoder.encodeString(value.toString())
    }

    override fun deserialize(decoder: Decoder): URL? {
        // Checks for null before reading, since decodeString would fail on an encoded null.
        if (!decoder.decodeNotNullMark()) return decoder.decodeNull()
        val string = decoder.decodeString()
        return try {
            if (string.isBlank()) null else URL(string)
        } catch (e: MalformedURLException) {
            // For example "example.org" has no protocol, so the URL constructor throws
            // MalformedURLException and the value reads as null.
            null
        }
    }
}
