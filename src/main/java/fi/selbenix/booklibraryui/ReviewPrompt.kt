package fi.selbenix.booklibraryui

import android.content.SharedPreferences
import fi.selbenix.rxjava.Single
import java.util.concurrent.TimeUnit

/**
 * Decides when the app may ask the user for a store review, by the rules of [config]. The event
 * count and the time of the last prompt are kept in [preferences], so they survive restarts and a
 * new config.
 */
class ReviewPrompt(
    config: BookLibraryAppconfig.ReviewPromptConfig,
    private val preferences: SharedPreferences,
) {
    @Volatile
    private var config: BookLibraryAppconfig.ReviewPromptConfig = config

    fun setReviewPromptConfig(config: BookLibraryAppconfig.ReviewPromptConfig) {
        this.config = config
    }

    /**
     * Counts one event and emits whether this is a moment to prompt. When it is, the prompt counts
     * as shown: the event count starts again and the waiting days run from now.
     */
    fun opportuneMomentForReviewPrompt(): Single<Boolean> = Single.fromCallable {
        val config = config
        val now = System.currentTimeMillis()
        val events = preferences.getInt(KEY_EVENT_COUNT, 0) + 1
        val lastPrompt = preferences.getLong(KEY_LAST_PROMPT_TIME, 0L)
        val daysSinceLastPrompt = TimeUnit.MILLISECONDS.toDays(now - lastPrompt)
        val opportune = events >= config.eventsBeforePrompt && daysSinceLastPrompt >= config.daysBetweenPrompts
        if (opportune) {
            preferences.edit()
                .putInt(KEY_EVENT_COUNT, 0)
                .putLong(KEY_LAST_PROMPT_TIME, now)
                .apply()
        } else {
            preferences.edit().putInt(KEY_EVENT_COUNT, events).apply()
        }
        opportune
    }

    private companion object {
        const val KEY_EVENT_COUNT = "review_prompt_event_count"
        const val KEY_LAST_PROMPT_TIME = "review_prompt_last_prompt_time"
    }
}
