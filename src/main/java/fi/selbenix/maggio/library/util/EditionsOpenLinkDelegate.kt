package fi.selbenix.maggio.library.util

import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.OpenLinkDelegate
import fi.selbenix.editions.Editions
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.ui.NavigationSource

/**
 * This OpenLinkDelegate deals with closing standalone editions reader if a link is an universal link
 * for some other part of the standalone app
 */
class EditionsOpenLinkDelegate : OpenLinkDelegate {

  override fun onOpenAdLink(url: String): OpenLinkDelegate.Action {
    // A missing opener means no URL can be recognized as universal, so the ad link opens in the
    // in-app browser.
    val uoOpener = universalLinkOpener.observable.value?.value
    return if (uoOpener?.isUniversalLink(url) == true) {
      editions?.closeEditionReader()
      // The link opens only once a valid opener is emitted, after the reader has been asked to
      // close.
      universalLinkOpener.single.subscribeBy {
        onOpenAdLink(url, it)
      }
      // The host takes the link, so the in-app browser never opens it as well.
      OpenLinkDelegate.Action.HandledByHost
    } else {
      OpenLinkDelegate.Action.InAppBrowser
    }
  }

  private val editions: Editions?
    get() = Provider.editionsStandalone.get()?.editions

  private val universalLinkOpener
    get() = Provider.universalLinkOpener

  private fun onOpenAdLink(url: String, uoOpener: IUniversalLinkOpener) {
    uoOpener.tryToOpenUniversalLink(url, NavigationSource.Editions, null) {}
  }
}
