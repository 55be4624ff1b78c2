package fi.selbenix.editions.internal.io

import com.google.gson.stream.JsonReader
import fi.selbenix.editions.internal.model.RemoteIssue

/** Collects every complete issue of the parsed issues.json into [remoteIssues]. */
class IssueParser(
    private val remoteIssues: MutableList<RemoteIssue>,
    variantSelector: VariantSelector
) : IssuesJsonStreamParser(variantSelector) {
    override fun onRemoteIssue(reader: JsonReader, remoteIssue: RemoteIssue) {
        remoteIssues.add(remoteIssue)
    }
}
