package fi.selbenix.maggio.library.paywall

import fi.selbenix.maggio.library.assetpacks.AssetPackSource
import java.io.File

/**
 * The HTML pages of the purchase flow that the asset pack brings. The asset names are the ones
 * the app config's error-to-asset mapping uses ("register", "sign-in", "paywall").
 */
enum class AssetPackHtmlFile(val assetName: String) {
    SignInScreen("sign-in"),
    Register("register"),
    PaywallScreen("paywall");

    /** The page's path inside the asset pack. */
    val fileName: String get() = "$assetName.html"
}

/**
 * Finds the purchase-flow pages (and the MRAID script they may load) in the asset pack in use.
 * Every file is null while there is no asset pack, or when the pack has no such page.
 */
class AssetPackHtmlProvider(
    private val assetPackSource: AssetPackSource,
    private val mraidFileProvider: () -> File?,
) {
    val hasAssetPack: Boolean
        get() = assetPackSource.assetPack != null

    /** The folder of the asset pack in use (pages load their scripts and images relative to it). */
    val assetsDir: File?
        get() = assetPackSource.assetPack?.assetsDir?.let { File(it) }

    fun file(htmlFile: AssetPackHtmlFile): File? = file(htmlFile.assetName)

    /** The page named [assetName] (the file "[assetName].html") in the asset pack. */
    fun file(assetName: String): File? = assetPackSource.assetPack?.getFile("$assetName.html")

    val signInScreenFile: File? get() = file(AssetPackHtmlFile.SignInScreen)
    val registerFile: File? get() = file(AssetPackHtmlFile.Register)
    val paywallScreenFile: File? get() = file(AssetPackHtmlFile.PaywallScreen)

    /** The ad library's MRAID script, when ads are set up. */
    val mraidFile: File? get() = mraidFileProvider()
}
