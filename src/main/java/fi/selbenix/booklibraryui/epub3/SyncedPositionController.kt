/*
 * Decides which EPUB3 position a book opens at when another device has synced a different one, and
 * signals when positions should be checked again. position takes the in-memory locator, or this
 * device's last synced position if that is null, and compares it with the other device's latest.
 * When their total progression differs, it suspends on an AlertDialog until the user jumps, stays
 * or cancels. afterForegroundPositionUpdate combines onResume calls with the provider's EPUB
 * update stream.
 */
package fi.selbenix.booklibraryui.epub3

import android.app.Activity
import android.app.AlertDialog
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.controllers.SyncedReadingPositionProvider
import fi.selbenix.booklibraryui.position.MediaType
import fi.selbenix.common.Guid
import fi.selbenix.common.extensions.almostEquals
import fi.selbenix.common.extensions.isAlmostZero
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.readium.r2.shared.publication.Locator

/**
 * Controller for synced EPUB3 positions.
 */
internal class SyncedPositionController(
    private val syncedPositionProvider: SyncedReadingPositionProvider
) {
    /**
     * Fed only by onResume and read only through afterForegroundPositionUpdate.
     */
    private val foregroundObservable = PublishSubject.create<Unit>()

    /**
     * @param locator is a value from actual in-memory state of the open view
     */
    suspend fun position(guid: Guid, locator: Locator?, activity: Activity): PositionChoiceResult {

        // An explicit locator wins. Null falls back to this device's synced position, which may
        // itself be null.
        val currentLocator = locator ?: thisDeviceSyncedPosition(guid)

        // With no position from another device there is nothing to choose, so the current one is
        // kept with the flag false, as in every result that is not a jump.
        val newerPosition = syncedPosition(guid) ?: return PositionChoiceResult(currentLocator, false)

        return alertForPositionChoice(currentLocator, newerPosition, activity)
    }

    private suspend fun alertForPositionChoice(
        currentLocator: Locator?,
        newerPosition: Locator,
        activity: Activity
    ): PositionChoiceResult {

        // Progressions that almostEquals treats as equal need no dialog. A null current locator
        // always goes on to the dialog.
        if (currentLocator != null &&
            almostEquals(currentLocator.getTotalProgressionPercent(), newerPosition.getTotalProgressionPercent())) {
            return PositionChoiceResult(currentLocator, false)
        }

        // The message has three cases. If the current position is past the start and the other is
        // near zero (for example 37.5 and 0), it uses the other-first-page text with "37.50". If
        // both are past the start, it shows both percentages. If the current position is null or
        // near zero, it shows only the other device's value. Locale.ROOT keeps a dot as the
        // decimal separator.
        val message = if (currentLocator != null && !currentLocator.getTotalProgressionPercent().isAlmostZero()) {
            if (newerPosition.getTotalProgressionPercent().isAlmostZero()) {
                activity.getString(
                    R.string.books_position_choice_progress_message_other_first_page,
                    String.format(Locale.ROOT, "%.2f", currentLocator.getTotalProgressionPercent()))
            } else {
                activity.getString(
                    R.string.books_position_choice_progress_message,
                    String.format(Locale.ROOT, "%.2f", currentLocator.getTotalProgressionPercent()),
                    String.format(Locale.ROOT, "%.2f", newerPosition.getTotalProgressionPercent())
                )
            }
        } else {
            activity.getString(
                R.string.books_position_choice_progress_message_this_first_page,
                String.format(Locale.ROOT, "%.2f", newerPosition.getTotalProgressionPercent()))
        }

        // Each callback resumes with its own result, and Jump is the only path that returns true.
        return suspendCoroutine { continuation ->
            AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.books_position_choice_title))
                .setMessage(message)
                .setPositiveButton(
                    activity.getString(R.string.books_position_choice_buttons_jump)
                ) { _, _ ->
                    continuation.resume(PositionChoiceResult(newerPosition, true))
                }
                .setNegativeButton(
                    activity.getString(R.string.books_position_choice_buttons_stay)
                ) { _, _ ->
                    continuation.resume(PositionChoiceResult(currentLocator, false))
                }
                .setOnCancelListener {
                    // Back press or a tap outside the dialog cancels it, which is treated like
                    // Stay.
                    continuation.resume(PositionChoiceResult(currentLocator, false))
                }
                .create()
                .show()
        }
    }

    private fun syncedPosition(guid: Guid): Locator? {
        // A null at any step of the chain means there is no synced EPUB3 position from another
        // device.
        return syncedPositionProvider.latestPositionOnOtherDevice(guid)?.epub3?.locator?.value
    }

    private fun thisDeviceSyncedPosition(guid: Guid): Locator? {
        return syncedPositionProvider.latestPositionOnThisDevice(guid)?.epub3?.locator?.value
    }

    /**
     * Emits [Unit] when [onResume] is called or synced EPUB positions are updated,
     * once both sources have emitted at least once.
     */
    fun afterForegroundPositionUpdate(): Observable<Unit> {
        // Turns resume calls into a rising count, so each resume is a new value for combineLatest,
        // which then emits whenever this count or the provider's EPUB update stream changes.
        val timelineTick = foregroundObservable.scan(0) { timelineValue: Int, _ ->
            timelineValue + 1
        }
        val position = syncedPositionProvider
            .updatedObservable(MediaType.EPUB)
        return Observable.combineLatest(timelineTick, position) { _, _ -> }
    }

    fun onResume() {
        // Call this from the host's resume so that subscribers of afterForegroundPositionUpdate
        // are notified.
        foregroundObservable.onNext(Unit)
    }
}
