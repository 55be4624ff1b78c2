package fi.selbenix.booklibraryui

/**
 * A format a book can be opened in: its audio, or one of its text formats. [Text] itself (its
 * companion) stands for "any text format".
 */
sealed class BookType {
    object Audio : BookType() {
        override fun toString(): String = "Audio"
    }

    sealed class Text : BookType() {
        object Epub : Text() {
            override fun toString(): String = "Epub"
        }

        object Epub3 : Text() {
            override fun toString(): String = "Epub3"
        }

        /** An Editions (e-paper) issue. */
        object Edition : Text() {
            override fun toString(): String = "Edition"
        }

        companion object : Text() {
            override fun toString(): String = "Text"
        }
    }
}
