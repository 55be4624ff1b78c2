package fi.selbenix.common.utils

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

object CompatUtils {
    /** The manager that holds [fragment], or null when the fragment is not added. */
    @JvmStatic
    fun getCompatFragmentManager(fragment: Fragment): FragmentManager? =
        if (fragment.isAdded) fragment.parentFragmentManager else null
}
