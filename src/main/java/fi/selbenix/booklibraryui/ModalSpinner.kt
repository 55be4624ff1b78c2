/*
 * Shows a modal dialog with a spinner layout and an optional title. The dialog is built once in
 * the constructor and cannot be cancelled by the user, so callers must pair show with dismiss
 * themselves.
 */
package fi.selbenix.booklibraryui

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import fi.selbenix.booklibraryui.databinding.BooklibraryuiSpinnerDialogBinding

internal class ModalSpinner(context: Context, title: String? = null) {
    private val dialog: Dialog

    init {
        dialog = Dialog(context)
        val binding: BooklibraryuiSpinnerDialogBinding = BooklibraryuiSpinnerDialogBinding.inflate(LayoutInflater.from(context))
        // A null title hides the title view entirely instead of leaving an empty line.
        if (title != null) {
            binding.booklibraryuiModalSpinnerTitle.visibility = View.VISIBLE
            binding.booklibraryuiModalSpinnerTitle.text = title
        } else {
            binding.booklibraryuiModalSpinnerTitle.visibility = View.GONE
        }
        dialog.setContentView(binding.root)
        dialog.setCancelable(false)
    }

    fun show() {
        dialog.show()
    }

    fun dismiss() {
        dialog.dismiss()
    }
}
