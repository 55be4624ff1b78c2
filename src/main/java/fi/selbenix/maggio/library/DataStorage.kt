package fi.selbenix.maggio.library

/** The app's data folders on the chosen storage; the editions one serves the maggio library too. */
typealias DataStorage = fi.selbenix.editions.internal.util.DataStorage
