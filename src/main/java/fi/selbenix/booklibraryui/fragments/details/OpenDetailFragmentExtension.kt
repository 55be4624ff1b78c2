package fi.selbenix.booklibraryui.fragments.details

import androidx.fragment.app.Fragment
import fi.selbenix.booklibraryui.metadata.Metadata

/** [openDetailFragment] called on the fragment the detail screen is opened from. */
@JvmName("openDetailFragmentFrom")
fun Fragment.openDetailFragment(metadata: Metadata) = openDetailFragment(this, metadata)
