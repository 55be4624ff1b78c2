/*
 * Writes a non-null URL as its string and parses it back; unlike the optional serializer,
 * unreadable text fails decoding.
 */
package fi.selbenix.common

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import java.net.MalformedURLException
import java.net.URL

/** A [URL] as its string form. */
object UrlSerializer : KSerializer<URL> {
    /**
     * Plain string descriptor with its own serial name, distinct from the optional serializer's.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("fi.selbenix.common.URL", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: URL) = encoder.encodeString(value.toString())

    override fun deserialize(decoder: Decoder): URL {
        val string = decoder.decodeString()
        return try {
            URL(string)
        } catch (e: MalformedURLException) {
            // Wraps the parse error so callers see an ordinary serialization failure, e.g. for
            // "example.org", which has no protocol.
            throw SerializationException("Invalid URL: $string")
        }
    }
}
