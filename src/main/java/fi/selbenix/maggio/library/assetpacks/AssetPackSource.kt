package fi.selbenix.maggio.library.assetpacks

import java.util.concurrent.CopyOnWriteArrayList

/** Holds the asset pack in use; the downloader sets it, readers get told when it changes. */
class AssetPackSource {
    fun interface Listener {
        fun onAssetPackChanged(assetPack: AssetPack?)
    }

    private val listeners = CopyOnWriteArrayList<Listener>()

    var assetPack: AssetPack?
        get() = AssetPackHolder.assetPack
        set(value) {
            AssetPackHolder.assetPack = value
            listeners.forEach { it.onAssetPackChanged(value) }
        }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }
}
