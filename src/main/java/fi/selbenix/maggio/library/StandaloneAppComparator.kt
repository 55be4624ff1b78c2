package fi.selbenix.maggio.library

import java.net.URL

// Orders URLs by their string form.
internal class StandaloneAppComparator : Comparator<URL> {
    override fun compare(result1: URL, result2: URL): Int = compareValues(result1.toString(), result2.toString())
}
