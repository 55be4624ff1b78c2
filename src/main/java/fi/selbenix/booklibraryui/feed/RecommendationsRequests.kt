/*
 * Holds a recommendations request body as one raw string, with no parsing.
 */
package fi.selbenix.booklibraryui.feed

data class RecommendationsRequests(val body: String)
