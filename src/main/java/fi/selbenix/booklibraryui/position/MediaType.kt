package fi.selbenix.booklibraryui.position

/**
 * The kind of content a synced position belongs to.
 */
enum class MediaType(val serializedName: String) {
    AUDIO("audio"),
    EPUB("epub"),
    EPUB3("epub3");

    companion object {
        fun fromSerializedName(name: String): MediaType? =
            values().firstOrNull { it.serializedName == name }
    }
}
