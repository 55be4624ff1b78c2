package fi.selbenix.maggio.library.ui

/** A page told when the container that holds it comes into view or goes out of view. */
interface ContainerVisibilityListener {
    fun onContainerAppeared()

    fun onContainerDisappeared()
}
