package com.calnotra.bnewmusicplayer.afeedback

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.calnotra.bnewmusicplayer.autil.E_PreferencesUtils

/**
 * Asks the user for feedback: one answer opens E_FeedbackActivity, the other closes the dialog. Once
 * answered it is not asked again.
 */
class E_FeedbackDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle("Feedback")
            .setMessage("Do you enjoy this app? Tell us what we can do better.")
            .setPositiveButton("Give feedback") { _, _ ->
                answered()
                startActivity(Intent(requireContext(), E_FeedbackActivity::class.java))
            }
            .setNegativeButton("Not now") { _, _ -> answered() }
            .create()

    private fun answered() {
        E_PreferencesUtils.setShowFeedbackDialog(requireContext(), false)
    }
}
