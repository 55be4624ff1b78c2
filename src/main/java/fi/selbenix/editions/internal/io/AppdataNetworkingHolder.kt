package fi.selbenix.editions.internal.io

import fi.selbenix.common.interfaces.AppdataNetworking

/** The app's networking (its one download queue), set when the app is set up. */
object AppdataNetworkingHolder {
    lateinit var appdataNetworking: AppdataNetworking
}
