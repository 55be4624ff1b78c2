package fi.selbenix.common

/** Whether this is an alpha (pre-release test) build; the app sets it at start-up. */
object AlphaBuildSettings {
    @Volatile
    private var alphaBuild = false

    @JvmStatic
    fun setAlphaBuild(alphaBuild: Boolean) {
        this.alphaBuild = alphaBuild
    }

    @JvmStatic
    fun isAlphaBuild(): Boolean = alphaBuild
}
