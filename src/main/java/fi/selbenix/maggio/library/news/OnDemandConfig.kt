/*
 * Immutable holder for whether on-demand mode is enabled.
 */
package fi.selbenix.maggio.library.news

data class OnDemandConfig(val isEnabled: Boolean)
