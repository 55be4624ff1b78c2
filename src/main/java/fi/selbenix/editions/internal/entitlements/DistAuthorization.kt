package fi.selbenix.editions.internal.entitlements

import java.util.Date

/** The authorization blob the distribution service gave, valid until [expiresAt] (null: no limit). */
data class DistAuthorization(val blob: String, val expiresAt: Date?) {
    val hasExpired: Boolean
        get() = expiresAt != null && !expiresAt.after(Date())
}
