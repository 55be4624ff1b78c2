package fi.selbenix.common.files

/** A stored blob of bytes. */
interface DataStore {
    /** The stored bytes, or null when there are none or they cannot be read. */
    fun read(): ByteArray?

    /** Replaces the stored bytes; false when writing failed. */
    fun write(data: ByteArray): Boolean
}
