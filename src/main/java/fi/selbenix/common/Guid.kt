/*
 * Stores an identifier as a java.util.UUID, so two Guids made from different text forms of the
 * same id compare equal. Text comes in through newGuid, which the Gson adapter, the Parcelable
 * creator and GuidSerializer all call, and text goes out as toString.
 */
package fi.selbenix.common

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.TypeAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import kotlinx.serialization.Serializable
import java.util.UUID

/**
 * An item identifier: a UUID, written in lower case with dashes. It is read from text with
 * [newGuid], which also takes the "urn:uuid:" form and the 32-digit form without dashes.
 */
@Serializable(with = GuidSerializer::class)
@JsonAdapter(Guid.GsonAdapter::class)
class Guid private constructor(val uuid: UUID) : Parcelable, java.io.Serializable {
    /**
     * UUID.toString gives lower-case hex with dashes, so upper-case input comes out in lower case.
     */
    override fun toString(): String = uuid.toString()
    override fun equals(other: Any?): Boolean = other is Guid && other.uuid == uuid
    override fun hashCode(): Int = uuid.hashCode()

    override fun describeContents(): Int = 0
    /**
     * The id is parcelled as its string and read back through newGuid in CREATOR.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(toString())

    class GsonAdapter : TypeAdapter<Guid>() {
        override fun write(out: JsonWriter, value: Guid?) {
            if (value == null) out.nullValue() else out.value(value.toString())
        }

        // A JSON null gives a null Guid, and an unparsable string also gives null through newGuid.
        override fun read(reader: JsonReader): Guid? {
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                return null
            }
            return newGuid(reader.nextString())
        }
    }

    companion object {
        private val HEX32 = Regex("[0-9a-fA-F]{32}")
        private val DASHED = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")

        /** Returns null when [string] is null or not a UUID. */
        @JvmStatic
        fun newGuid(string: String?): Guid? {
            var text = string?.trim() ?: return null
            // The prefix is matched in any case, so "URN:UUID:" is removed as well.
            if (text.startsWith("urn:uuid:", ignoreCase = true)) text = text.substring("urn:uuid:".length)
            // Digits without dashes are split 8-4-4-4-12, so "0123456789abcdef0123456789abcdef"
            // becomes "01234567-89ab-cdef-0123-456789abcdef".
            if (HEX32.matches(text)) {
                text = "${text.substring(0, 8)}-${text.substring(8, 12)}-${text.substring(12, 16)}-" +
                    "${text.substring(16, 20)}-${text.substring(20)}"
            }
            // Only text with exactly the 8-4-4-4-12 hex groups gets through to UUID.fromString,
            // and anything else returns null here.
            if (!DASHED.matches(text)) return null
            return Guid(UUID.fromString(text))
        }

        @JvmField
        val CREATOR: Parcelable.Creator<Guid> = object : Parcelable.Creator<Guid> {
            // May return null when the parcelled string is not a valid id.
            override fun createFromParcel(source: Parcel): Guid? = newGuid(source.readString())
            override fun newArray(size: Int): Array<Guid?> = arrayOfNulls(size)
        }
    }
}
