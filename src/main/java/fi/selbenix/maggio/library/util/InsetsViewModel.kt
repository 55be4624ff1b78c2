package fi.selbenix.maggio.library.util

import androidx.core.graphics.Insets
import androidx.lifecycle.ViewModel
import fi.selbenix.maggio.library.books.ExtendedPlaybackDependentInsets
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The library activity's window insets for its screens (the books library's top bar keeps clear
 * of them): the activity sets the system bars' insets as they are applied, screens follow
 * [insets].
 */
class InsetsViewModel : ViewModel() {
    private val mutableInsets = MutableStateFlow(NO_INSETS)

    /** The current insets, then every change; none until the activity sets them. */
    val insets: StateFlow<ExtendedPlaybackDependentInsets> = mutableInsets.asStateFlow()

    /** The system bars' insets the activity's content now receives. */
    fun setInsets(systemInsets: Insets) {
        mutableInsets.value = ExtendedPlaybackDependentInsets(systemInsets.left, systemInsets.top, systemInsets.right, systemInsets.bottom)
    }

    /** Forgets the insets (the activity they were for is gone). */
    fun clear() {
        mutableInsets.value = NO_INSETS
    }

    private companion object {
        val NO_INSETS = ExtendedPlaybackDependentInsets(0, 0, 0, 0)
    }
}
