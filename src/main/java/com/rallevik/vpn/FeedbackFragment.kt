/*
 * Inflates the feedback screen and wires its Send button, which trims the typed text and then
 * either shows a short toast for an empty entry or starts an ACTION_SEND intent carrying the text
 * and a fixed subject.
 */
package com.rallevik.vpn

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment

/**
 * A feedback text handed to another app with ACTION_SEND, as MainFragment's Share does.
 */
class FeedbackFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_feedback, container, false)
        val text = view.findViewById<EditText>(R.id.et_feedback)
        view.findViewById<Button>(R.id.btn_send).setOnClickListener {
            // Trimming makes text of only spaces or line breaks count as empty, so it takes the
            // toast branch.
            val feedback = text.text.toString().trim()
            if (feedback.isEmpty()) {
                Toast.makeText(requireContext(), R.string.feedback_empty, Toast.LENGTH_SHORT).show()
            } else {
                startActivity(Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_title))
                    putExtra(Intent.EXTRA_TEXT, feedback)
                })
            }
        }
        return view
    }
}
