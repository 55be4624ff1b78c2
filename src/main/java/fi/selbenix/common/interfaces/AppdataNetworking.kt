package fi.selbenix.common.interfaces

import fi.selbenix.ads.interfaces.IAppdataNetworking

/**
 * The app's shared networking: one download queue that also makes its downloads.
 */
interface AppdataNetworking : IAppdataNetworking
