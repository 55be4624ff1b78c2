/*
 * Serves two roles: as a log message it returns the dummy player's fixed text, used by
 * DummyAudioPlayer.pause. As a Tink key parsing function it turns a serialized AesGcmKey proto
 * into an AesGcmKey. Parsing checks the type URL, proto version and key size, maps the output
 * prefix type to a variant, and builds the key with fixed IV and tag sizes.
 */
package fi.selbenix.booklibraryui;

import com.google.crypto.tink.Key;
import com.google.crypto.tink.KeysetHandle$$ExternalSyntheticBUOutline1;
import com.google.crypto.tink.aead.AesGcmKey$Builder;
import com.google.crypto.tink.aead.AesGcmParameters;
import com.google.crypto.tink.aead.AesGcmParameters$Variant;
import com.google.crypto.tink.internal.KeyParser$KeyParsingFunction;
import com.google.crypto.tink.internal.ProtoKeySerialization;
import com.google.crypto.tink.proto.AesGcmKey;
import com.google.crypto.tink.proto.OutputPrefixType;
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;
import com.google.crypto.tink.util.Bytes;
import com.google.crypto.tink.util.SecretBytes;

import fi.selbenix.common.Log;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;

import okio.Buffer$$ExternalSyntheticBUOutline1;

public final class DummyAudioPlayer$$ExternalSyntheticLambda2 implements Log.LogMessage, KeyParser$KeyParsingFunction {
    @Override
    public final String message() {
        return "No functionality in the dummy player.";
    }

    @Override
    public final Key parseKey(ProtoKeySerialization protoKeySerialization) throws GeneralSecurityException {
        // On a type URL mismatch the helper is called with the message and null is returned.
        if (!protoKeySerialization.typeUrl.equals("type.googleapis.com/google.crypto.tink.AesGcmKey")) {
            Buffer$$ExternalSyntheticBUOutline1.m("Wrong type URL in call to AesGcmParameters.parseParameters");
            return null;
        }

        try {
            // Parsed with the empty extension registry; a malformed value lands in the catch
            // below.
            AesGcmKey protoKey = AesGcmKey.parseFrom(protoKeySerialization.value, ExtensionRegistryLite.getEmptyRegistry());
            if (protoKey.getVersion() != 0) {
                throw new GeneralSecurityException("Only version 0 keys are accepted");
            }

            int keySize = protoKey.getKeyValue().size();
            // AES accepts only 128, 192 or 256-bit keys; a 20-byte value fails with "Invalid key
            // size 20".
            if (keySize != 16 && keySize != 24 && keySize != 32) {
                throw new InvalidAlgorithmParameterException(String.format("Invalid key size %d; only 16-byte, 24-byte and 32-byte AES keys are supported",
                        Integer.valueOf(keySize)));
            }

            // Map the serialized output prefix type to the parameters' variant.
            OutputPrefixType outputPrefixType = protoKeySerialization.outputPrefixType;
            AesGcmParameters$Variant variant;
            // Switches on the enum ordinal: 1 gives TINK, 2 and 4 give CRUNCHY, 3 gives NO_PREFIX,
            // and 0 or any other ordinal throws.
            switch (outputPrefixType.ordinal()) {
                case 1:
                    variant = AesGcmParameters$Variant.TINK;
                    break;
                case 2:
                case 4:
                    variant = AesGcmParameters$Variant.CRUNCHY;
                    break;
                case 3:
                    variant = AesGcmParameters$Variant.NO_PREFIX;
                    break;
                default:
                    throw new GeneralSecurityException("Unable to parse OutputPrefixType: " + outputPrefixType.getNumber());
            }

            // Key size in bytes, a 12-byte IV and a 16-byte tag, with the chosen variant.
            AesGcmParameters parameters = new AesGcmParameters(keySize, 12, 16, variant);
            AesGcmKey$Builder builder = new AesGcmKey$Builder();
            builder.parameters = parameters;
            // Key bytes are copied into SecretBytes, and the id requirement passes through from
            // the serialization unchanged.
            builder.keyBytes = new SecretBytes(Bytes.copyFrom(protoKey.getKeyValue().toByteArray()));
            builder.idRequirement = protoKeySerialization.idRequirement;
            return builder.build();
        } catch (InvalidProtocolBufferException e) {
            // After the helper runs, control falls through to return null.
            KeysetHandle$$ExternalSyntheticBUOutline1.m("Parsing AesGcmKey failed");
        }
        return null;
    }
}
