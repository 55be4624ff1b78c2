/*
 * Reads the Guid stored under the "secondaryguid" key of a Bundle, giving null when the key is
 * absent.
 */
package fi.selbenix.booklibraryui.fragments

import android.os.Bundle

import fi.selbenix.common.Guid

object BookDetailsFragmentSecondaryGuidReader 
{
    @JvmStatic
    fun readSecondaryGuid(bundle: Bundle): Guid? {
        return bundle.getParcelable("secondaryguid", Guid::class.java)
    }
}
