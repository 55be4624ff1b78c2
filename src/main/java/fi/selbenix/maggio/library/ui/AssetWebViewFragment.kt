/*
 * Shows a named bundled asset through a purchase-flow web presenter, below a top bar whose back
 * action pops this fragment. create() stores the asset name in the arguments, and onCreateView
 * inflates the top bar layout and keeps its binding. onViewCreated builds the presenter into the
 * binding's content container and presents it. onDestroyView disposes the presenter and drops the
 * binding, so each new view builds a fresh presenter.
 */
package fi.selbenix.maggio.library.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterFactory
import fi.selbenix.maggio.library.standalone.databinding.MTopBarViewBinding

class AssetWebViewFragment : Fragment() {

    /**
     * Null unless the fragment was built through create(); then no presenter is made.
     */
    private val assetName: String?
        get() = arguments?.getString(KEY_ASSET_NAME)

    private val presenterFactory: PurchaseFlowViewPresenterFactory?
        get() {
            // Read on each access, so a null value leaves webPresenter null and the content area
            // empty.
            return Provider.purchaseFlowViewPresenterFactory.value
        }

    private val mediaUploadHelper = WebViewMediaUploadHelper(this)

    private var binding: MTopBarViewBinding? = null
    private var webPresenter: PurchaseFlowViewPresenter? = null
    private val userProfile = Provider.static.userProfile

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Kept so onViewCreated can reach the content container; cleared in onDestroyView.
        val binding = MTopBarViewBinding.inflate(inflater, container, false).also { this.binding = it }
        val view = binding.root

        setupTopBarInView(
            view,
            userProfile.appConfig?.topBarConfig,
            emptyList(),
            TopBarTitleMode.Hidden,
        ) {
            Provider.fragmentPresenter.last { it?.popFragment() }
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        webPresenter?.dispose(true)
        webPresenter = null
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val assetName = assetName
        val contentContainer = binding?.mContentContainer
        // If either value is missing, the screen shows only the top bar.
        if (assetName != null && contentContainer != null) {
            webPresenter = presenterFactory?.presenterFromAsset(
                assetName,
                coroutineScope = this.viewLifecycleOwner.lifecycleScope,
                container = contentContainer,
                configuration = PurchaseFlowViewPresenter.Configuration(true, false),
                mediaUploadHelper = mediaUploadHelper,
            ) {
                // The presenter's close callback pops the fragment, the same as the top bar's back
                // action.
                Provider.fragmentPresenter.last { it?.popFragment() }
            }
            webPresenter?.presentView()
        }
    }

    companion object {
        private const val KEY_ASSET_NAME = "asset_name"

        fun create(assetName: String): AssetWebViewFragment {
            return AssetWebViewFragment().apply {
                arguments = Bundle().apply {
                    putString(KEY_ASSET_NAME, assetName)
                }
            }
        }
    }
}
