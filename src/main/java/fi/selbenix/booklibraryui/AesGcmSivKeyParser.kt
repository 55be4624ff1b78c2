/*
 * Turns a protobuf-serialized AES-GCM-SIV key into a Tink AesGcmSivKey object, as a
 * KeyParsingFunction over ProtoKeySerialization. It checks the type URL and decodes the proto
 * bytes. It then rejects nonzero versions and key sizes other than 16 or 32 bytes, and picks a
 * parameters variant from the serialization's output prefix type. Finally it builds the parameters
 * and the key, carrying over the serialization's ID requirement.
 */
package fi.selbenix.booklibraryui

import com.google.crypto.tink.InsecureSecretKeyAccess
import com.google.crypto.tink.Key
import com.google.crypto.tink.SecretKeyAccess
import com.google.crypto.tink.aead.AesGcmSivParameters
import com.google.crypto.tink.aead.AesGcmSivParameters.Variant
import com.google.crypto.tink.internal.KeyParser
import com.google.crypto.tink.internal.ProtoKeySerialization
import com.google.crypto.tink.proto.AesGcmSivKey
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException
import com.google.crypto.tink.util.SecretBytes
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException

class AesGcmSivKeyParser : KeyParser.KeyParsingFunction<ProtoKeySerialization> {
    override fun parseKey(serialization: ProtoKeySerialization, access: SecretKeyAccess?): Key {
        // A mismatched type URL throws IllegalArgumentException before the try block, so unlike
        // proto parse failures it is not turned into a GeneralSecurityException.
        if (serialization.typeUrl != "type.googleapis.com/google.crypto.tink.AesGcmSivKey") throw IllegalArgumentException(
            "Wrong type URL in call to AesGcmSivParameters.parseParameters"
        )
        try {
            // The parse uses an empty extension registry, and malformed bytes raise
            // InvalidProtocolBufferException, which the catch at the end rethrows as
            // GeneralSecurityException.
            val proto = AesGcmSivKey.parseFrom(
                serialization.value,
                ExtensionRegistryLite.getEmptyRegistry()
            )
            if (proto.version != 0) {
                throw GeneralSecurityException("Only version 0 keys are accepted")
            }
            val keySize = proto.keyValue.size() // this value specifies the AES key size in bytes
            if (keySize != 16 && keySize != 32) { // we only accept 128- and 256-bit AES keys
                throw InvalidAlgorithmParameterException(
                    String.format(
                        "Invalid key size %d; only 16-byte and 32-byte AES keys are supported",
                        keySize
                    )
                )
            }

            // Map the output prefix type (by ordinal) to the matching parameters variant,
            // rejecting any other output prefix type
            val outputPrefixType = serialization.outputPrefixType
            // Ordinal 1 gives TINK, 3 gives NO_PREFIX, and both 2 and 4 give CRUNCHY. Any other
            // ordinal throws, and the message reports the enum's number rather than its ordinal.
            val variant: Variant = when (outputPrefixType.ordinal) {
                1 -> Variant.TINK
                2 -> Variant.CRUNCHY
                3 -> Variant.NO_PREFIX
                4 -> Variant.CRUNCHY
                else -> throw GeneralSecurityException(
                    "Unable to parse OutputPrefixType: "
                            + outputPrefixType.number
                )
            }
            // The validated byte count becomes the parameters' key size, so the parameters always
            // match the length of the key bytes set below.
            val parameters = AesGcmSivParameters.builder().setKeySizeBytes(keySize).setVariant(variant).build()
            // The fully qualified name is needed because the imported proto class AesGcmSivKey
            // shares its simple name with this Tink key class.
            return com.google.crypto.tink.aead.AesGcmSivKey
                .builder()
                .setParameters(parameters)
                .setKeyBytes(SecretBytes.copyFrom(proto.keyValue.toByteArray(), InsecureSecretKeyAccess.get()))
                .setIdRequirement(serialization.idRequirementOrNull)
                .build()
        } catch (e: InvalidProtocolBufferException) {
            throw GeneralSecurityException("Parsing AesGcmSivKey failed")
        }
    }
}
