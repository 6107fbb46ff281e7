package com.zalroren.snapgym

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText

/**
 * Shows mention suggestions while the word being typed starts with '@'. The suggestions are the
 * users whose username starts with the text after the '@' (case ignored); "@" alone lists every
 * user. Any other word, or one that no user matches, hides the suggestions.
 */
class MentionWatcher(
    private val editText: EditText,
    private val postAdapter: PostAdapter,
    private val container: View,
    private val list: ArrayList<User>,
    private val mentionAdapter: MentionAdapter
) : TextWatcher {

    // The query whose results may still be shown; a result that arrives after the text moved on
    // is dropped.
    private var currentQuery: String? = null

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Null text is treated as empty.
        val text = s?.toString() ?: ""
        // The cursor sits right after the inserted characters.
        val cursor = start + count
        // Finds the start of the word ending at the cursor: one past the last space or newline
        // before it. For "hi @al" with the cursor at 6, the space at 2 gives wordStart 3 and word
        // "@al". At cursor 0 nothing is found, so wordStart is 0 and the word is empty.
        val wordStart = text.lastIndexOfAny(charArrayOf(' ', '\n'), cursor - 1) + 1
        val word = text.substring(wordStart, cursor)

        if (!word.startsWith("@")) {
            currentQuery = null
            container.visibility = View.GONE
            return
        }

        val query = word.substring(1)
        currentQuery = query
        // The whole users collection is read and the prefix filter runs below, on the client.
        postAdapter.firestore.collection("users").get().addOnSuccessListener { result ->
            if (currentQuery != query) return@addOnSuccessListener
            list.clear()
            for (doc in result) {
                val user = doc.toObject(User::class.java)
                if (user.username.startsWith(query, ignoreCase = true)) list.add(user)
            }
            mentionAdapter.notifyDataSetChanged()
            // Hidden when nothing matches, so an unknown prefix leaves no empty box.
            container.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    override fun afterTextChanged(s: Editable?) {}
}
