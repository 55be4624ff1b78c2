package fi.selbenix.booklibraryui.controllers

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.google.android.material.tabs.TabLayout
import fi.selbenix.booklibraryui.ActionBarProvider
import fi.selbenix.booklibraryui.ActionBarProvider.ButtonClick
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.BookLibraryUiConfiguration
import fi.selbenix.booklibraryui.R
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.PublishSubject

/**
 * The library's own action bar, used when the host gives no [ActionBarProvider]: a back button on
 * screens opened inside a tab, and the screen's title. A tab's root screen has no back button; when
 * the tabs are listed in a top tab bar (more than one tab), the bar is hidden on root screens,
 * since the tab bar already names them. [configuration] has no value for the bar itself.
 */
internal class ActionBarController(
    activity: Activity,
    private val topTabBar: TabLayout?,
    configuration: BookLibraryUiConfiguration?,
    private val singleTabController: Boolean,
    private val bookLibraryController: BookLibraryController,
) : ActionBarProvider {
    private var activity: Activity? = activity
    private val buttonClickSubject: PublishSubject<ButtonClick> = PublishSubject.create()

    override val onButtonClicked: Observable<ButtonClick> = buttonClickSubject

    override fun actionBar(
        fragmentId: Int?,
        title: String?,
        actionBarContainerView: ViewGroup,
        actionBarView: ViewGroup,
    ): Single<ActionBarProvider.ExtraContents>? {
        val activity = activity ?: return null
        val isTabRoot = fragmentId != null
        if (isTabRoot && topTabBar != null && !singleTabController) {
            actionBarContainerView.isVisible = false
            return null
        }
        actionBarContainerView.isVisible = true

        // The bar's views are made once per action bar view and reused on later updates.
        val row = actionBarView.findViewById<LinearLayout>(R.id.booklibraryui_action_bar_row)
            ?: LinearLayout(activity).apply {
                id = R.id.booklibraryui_action_bar_row
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(ImageButton(activity).apply {
                    id = R.id.booklibraryui_action_bar_back_button
                    setImageResource(R.drawable.abc_ic_ab_back_material)
                    setBackgroundResource(0)
                    contentDescription = activity.getString(R.string.booklibraryui_action_bar_back)
                    setOnClickListener { buttonClickSubject.onNext(ButtonClick.Back) }
                })
                addView(TextView(activity).apply {
                    id = R.id.booklibraryui_action_bar_title
                    maxLines = 1
                })
                actionBarView.addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }

        row.findViewById<ImageButton>(R.id.booklibraryui_action_bar_back_button).isVisible = !isTabRoot
        // A root screen without a title of its own is named after its tab.
        val tabTitle = bookLibraryController.currentTab
            ?.takeIf { isTabRoot && it.id == fragmentId }
            ?.let { activity.getString(it.titleResId) }
        row.findViewById<TextView>(R.id.booklibraryui_action_bar_title).text = title ?: tabTitle

        return null
    }

    override fun onDestroyView() {
        activity = null
    }
}
