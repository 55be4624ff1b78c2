package fi.selbenix.maggio.library.ui

import android.view.View
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding
import fi.selbenix.maggio.library.standalone.R
import java.util.WeakHashMap

/**
 * View bindings inflated into container views, kept per container so a container is inflated into
 * only once.
 */
object BindingCache {
    /** The miniplayer inflated into each top bar's miniplayer container. */
    val miniplayer: MutableMap<View, BooklibraryuiMiniplayerBinding> = ViewTagMap(R.id.m_binding_cache_miniplayer)

    /**
     * A map whose values live in a tag of their key view: a binding stays as long as its container
     * view, and neither is kept alive by the map (the keys are held weakly).
     */
    private class ViewTagMap<V : Any>(private val tagKey: Int) : AbstractMutableMap<View, V>() {
        private val views = WeakHashMap<View, Unit>()

        @Suppress("UNCHECKED_CAST")
        override fun get(key: View): V? = key.getTag(tagKey) as V?

        override fun containsKey(key: View): Boolean = key.getTag(tagKey) != null

        override fun put(key: View, value: V): V? {
            val previous = get(key)
            key.setTag(tagKey, value)
            views[key] = Unit
            return previous
        }

        override fun remove(key: View): V? {
            val previous = get(key)
            key.setTag(tagKey, null)
            views.remove(key)
            return previous
        }

        override fun clear() {
            views.keys.toList().forEach { remove(it) }
        }

        override val entries: MutableSet<MutableMap.MutableEntry<View, V>>
            get() = views.keys.mapNotNull { view -> get(view)?.let { Entry(view, it) } }.toMutableSet()

        private inner class Entry(override val key: View, override var value: V) : MutableMap.MutableEntry<View, V> {
            override fun setValue(newValue: V): V {
                val previous = value
                put(key, newValue)
                value = newValue
                return previous
            }
        }
    }
}
