/*
 * Base fragment that fills in the custom action bar when its view is created and again whenever
 * the book library controller's actionBarUpdated flow emits, or hides it when isActionBarHidden is
 * true. If the action bar provider returns miniplayer contents, a MiniplayerController is built on
 * that binding and fed playback state from the audio player gateway. Action bar subscriptions live
 * in disposeBag and the playback subscription in miniplayerDisposeBag, and both bags are cleared
 * when the view is destroyed.
 */
package fi.selbenix.booklibraryui.fragments

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import fi.selbenix.booklibraryui.ActionBarProvider
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.MiniplayerController
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding
import fi.selbenix.common.Optional
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.CompositeDisposable
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

abstract class ActionBarUpdatingFragment : BookLibraryListeningFragment() {
    open val isActionBarHidden: Boolean = false

    abstract val actionBarTitle: String?
    abstract val actionBarId: Int?

    private var miniplayerController: MiniplayerController? = null

    private val bookLibraryController: Single<BookLibraryController> = Provider.bookLibraryController.single

    val actionBarProvider: Single<ActionBarProvider> = Provider.bookLibraryController.single.map { it.actionBarProvider }
    private val disposeBag = CompositeDisposable()
    private val miniplayerDisposeBag = CompositeDisposable()

    override fun onDestroy() {
        // Uses dispose rather than clear because the fragment itself is finished, so the bag will
        // not be reused.
        disposeBag.dispose()
        super.onDestroy()
    }

    override fun onDestroyView() {
        miniplayerController?.stopUpdating()
        miniplayerController = null
        // Uses clear, not dispose, so both bags stay usable when the fragment later creates a new
        // view.
        miniplayerDisposeBag.clear()
        disposeBag.clear()
        super.onDestroyView()
    }

    protected fun updateActionBar() {
        // Does nothing when there is no view, for example after onDestroyView.
        val view = view ?: return

        updateActionBar(view)
    }

    private fun updateActionBar(view: View) {
        if (isActionBarHidden) {
            // Returns early, so no provider request is made and no miniplayer is set up while the
            // bar is hidden.
            view.findViewById<ViewGroup>(R.id.booklibrary_custom_action_bar)?.isVisible = false
            return
        }

        val customActionBar = view.findViewById<ViewGroup>(R.id.booklibrary_custom_action_bar)
            ?: return
        customActionBar.isVisible = true

        // The provider may return null instead of a Single; wrapping the result in Optional turns
        // that case into an empty value the subscriber skips.
        actionBarProvider
            .flatMap { actionBarProvider ->
                actionBarProvider.actionBar(
                    actionBarId,
                    actionBarTitle,
                    customActionBar,
                    customActionBar.findViewById(R.id.booklibraryui_custom_action_bar)
                )?.map { Optional(it) } ?: Single.just(Optional(null))
            }
            .subscribeBy { optional ->
                val miniplayerContents = optional.component1() ?: return@subscribeBy
                val miniplayerView = miniplayerContents.miniplayerView ?: return@subscribeBy
                updateMiniplayer(miniplayerView, miniplayerContents.miniplayerConfig)
            }
            .disposeIn(disposeBag)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        updateActionBar(view)
        // Collection runs in the view lifecycle scope, so it stops with the view and starts again
        // with the next one.
        launchWithOuterScope(viewLifecycleOwner.lifecycleScope) {
            bookLibraryController
                .valueOrThrow()
                .actionBarUpdated
                .onEach {
                    updateActionBar()
                }
                .launchIn(this)
        }
    }

    private fun updateMiniplayer(binding: BooklibraryuiMiniplayerBinding, config: MiniplayerController.Config?) {
        // Stops the previous controller and drops its playback subscription first, so after
        // repeated action bar updates only one miniplayer receives state.
        miniplayerController?.stopUpdating()
        miniplayerDisposeBag.clear()
        miniplayerController = MiniplayerController(binding).also {
            config?.let { config -> it.applyConfiguration(config) }
        }
        // Each playback state is forwarded to whichever controller is current when it arrives.
        bookLibraryController.toObservable().flatMap {
            it.audioPlayerGateway.state
        }.subscribeBy { playbackStateContainer ->
            miniplayerController?.onPlaybackStateChanged(playbackStateContainer)
        }.disposeIn(miniplayerDisposeBag)
    }
}
