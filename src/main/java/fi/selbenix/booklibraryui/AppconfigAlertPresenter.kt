/*
 * Shows the alert from a BooksConfig through AlertPresenter, passing this object's class name as
 * the second argument and forwarding the optional completion callback unchanged.
 */
package fi.selbenix.booklibraryui

import android.annotation.SuppressLint
import android.content.Context

import fi.selbenix.common.appconfig.BooksConfig

@SuppressLint("StaticFieldLeak")
object AppconfigAlertPresenter {
    fun presentAlert(
        context: Context,
        appconfig: BooksConfig,
        completion: (() -> Unit)? = null
    ) {
        return AlertPresenter.presentAlert(
            context,
            AppconfigAlertPresenter::class.java.name,
            appconfig.alert,
            completion
        )
    }
}
