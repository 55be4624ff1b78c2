package fi.selbenix.maggio.library.news

import androidx.appcompat.app.AppCompatActivity
import fi.selbenix.maggio.library.UserProfile
import kotlinx.coroutines.CoroutineScope

/**
 * The news article opener of one activity: articles open in [activity] for [userProfile], with
 * work bound to the activity's [scope].
 */
class NewsArticleOpenerController(
    private val activity: AppCompatActivity,
    private val userProfile: UserProfile,
    private val scope: CoroutineScope,
) : NewsArticleOpenerFactory
