/*
 * Holds an identifier and its type; kotlinx serialization writes the type as identifier_type.
 */
package fi.selbenix.booklibraryui.metadata

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class ExternalId(
    @SerialName(value = "identifier_type")
    public val identifierType: String,
    public val identifier: String) : java.io.Serializable
