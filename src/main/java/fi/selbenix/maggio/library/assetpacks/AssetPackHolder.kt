package fi.selbenix.maggio.library.assetpacks

/** The asset pack in use, for code that has no [AssetPackSource] handed to it. */
object AssetPackHolder {
    @Volatile
    var assetPack: AssetPack? = null
        internal set
}
