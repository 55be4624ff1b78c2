package fi.selbenix.maggio.library.ui

import android.content.Context
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * Shows the library's shared loading indicator (a SwipeRefreshLayout used only as a spinner)
 * while the coordinator reports remote data updates in progress.
 */
class RemoteDataUpdatingIndicatorController(
    private val remoteDataLoadingIndicator: SwipeRefreshLayout?,
    context: Context,
    remoteDataUpdateCoordinator: RemoteDataUpdateCoordinator,
) : RemoteDataUpdateCoordinator.Listener {

    init {
        remoteDataLoadingIndicator?.let { indicator ->
            // The spinner only reflects updates started elsewhere; the user cannot pull it.
            indicator.isEnabled = false
            indicator.setProgressViewOffset(false, 0, (64 * context.resources.displayMetrics.density).toInt())
            indicator.isRefreshing = remoteDataUpdateCoordinator.isUpdating
        }
    }

    override fun onRemoteDataUpdatingChanged(isUpdating: Boolean) {
        remoteDataLoadingIndicator?.post {
            remoteDataLoadingIndicator.isRefreshing = isUpdating
        }
    }
}
