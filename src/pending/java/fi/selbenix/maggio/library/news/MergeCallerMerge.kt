/*
 * Wraps a function that merges a list of strings into one string. Its factory runs a JavaScript
 * asset in a fresh engine on each call: the feed data and each list entry are exposed to the
 * script as objects with getString, the asset's merge function combines them, and the JSON it
 * returns becomes the result. When every entry is empty the feed data comes back unchanged and no
 * engine is started.
 */
package fi.selbenix.maggio.library.news

import androidx.annotation.Keep
import fi.selbenix.common.Log
import fi.selbenix.common.javascript.JavaScriptEngine
import fi.selbenix.rxjava.Single

data class MergeCallerMerge(val merge: (List<String>) -> Single<String>) {
    companion object {
        /**
         * Takes data from "feedInput" and "mergeData0", "mergeData1", ... and passes
         * them to the JS function 'merge' in the asset.
         */
        fun javascriptEngine(data: String, asset: String): MergeCallerMerge =
            MergeCallerMerge { urls ->
                if (urls.any { it.isNotEmpty() }) {
                    JavaScriptEngine().run {
                        val mergeDataVariableNames = urls.indices.map { "mergeData$it" }
                        // Entries are named by position, so a list of two entries is exposed as
                        // mergeData0 and mergeData1.
                        urls.zip(mergeDataVariableNames) { url, name ->
                            set(
                                name,
                                JSStringProvider::class.java,
                                object : JSStringProvider {
                                    override fun getString(): String = url
                                },
                            )
                        }
                        set(
                            "feedInput",
                            JSStringProvider::class.java,
                            object : JSStringProvider {
                                override fun getString(): String = data
                            },
                        )
                        // feedInput is parsed as JSON in the script while the mergeData values
                        // reach merge as plain strings; for two entries the array is built as
                        // [JSON.parse(feedInput.getString()), mergeData0.getString(),
                        // mergeData1.getString()].
                        val readVariables = mergeDataVariableNames.map { "$it.getString()" }
                        val code =
                            """
                    $asset
                    var inputs = [JSON.parse(feedInput.getString()), ${readVariables.joinToString(", ")}];
                    mergeOutput = JSON.stringify(merge(inputs));
            """
                        try {
                            val result = evaluate(code) as? String
                            // A null, non-string or empty result counts as a merge failure rather
                            // than being returned.
                            if (!result.isNullOrEmpty()) {
                                Single.just(result)
                            } else {
                                Single.error<String>(MergeCaller.Failure.MergeFailure)
                            }
                        } catch (t: Throwable) {
                            Single.error<String>(MergeCaller.Failure.JSException(t))
                        } finally {
                            // The engine closes before the Single is returned; the result is
                            // already held in that Single, so subscribing later does not touch the
                            // engine.
                            close()
                        }
                    }
                } else {
                    Log.debug("Merge URLs returned empty strings, returning original data")
                    Single.just(data)
                }
            }

        interface JSStringProvider {
            @Keep fun getString(): String
        }
    }
}
