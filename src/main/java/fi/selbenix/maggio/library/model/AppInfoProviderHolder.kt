package fi.selbenix.maggio.library.model

/** The host's [AppInfoProvider], when it has one (null until it is set). */
object AppInfoProviderHolder {
    @Volatile
    var appInfoProvider: AppInfoProvider? = null
}
