/*
 * Forwards each Boolean completion result unchanged to the wrapped callback.
 */
package fi.selbenix.maggio.library.news

internal class DownloadAssetsCompletionAdapter(val completion: (Boolean) -> Unit) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        completion(value)
    }
}
