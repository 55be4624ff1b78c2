/*
 * Reads the Guid stored under the "itemguid" key of a Bundle, giving null when the key is absent.
 */
package fi.selbenix.booklibraryui.fragments

import android.os.Bundle

import fi.selbenix.common.Guid

object BookDetailsFragmentItemGuidReader 
{
    @JvmStatic
    fun readItemGuid(bundle: Bundle): Guid? {
        return bundle.getParcelable("itemguid", Guid::class.java)
    }
}
