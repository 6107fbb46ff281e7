/*
 * Shows a fixed list of reacting users in a RecyclerView, one row per user, and passes the user of
 * a tapped row to the supplied callback; rows read the list by position and never change it.
 */
package com.zalroren.snapgym

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

class ReactionUserAdapter(
    private val users: List<ReactionUser>,
    private val onUserSelected: (ReactionUser) -> Unit
) : RecyclerView.Adapter<ReactionUserAdapter.ReactionUserViewHolder>() {

    /**
     * Finds the row's views once when the holder is created, so each later bind reuses them.
     */
    class ReactionUserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val profileImage: ImageView = itemView.findViewById(R.id.reactorProfileImage)
        val displayName: TextView = itemView.findViewById(R.id.reactorNameTv)
        val username: TextView = itemView.findViewById(R.id.reactorUsernameTv)
        val emoji: TextView = itemView.findViewById(R.id.reactorEmojiTv)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReactionUserViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_reaction_user, parent, false)
        return ReactionUserViewHolder(view)
    }

    override fun onBindViewHolder(holder: ReactionUserViewHolder, position: Int) {
        val user = users[position]
        holder.displayName.text = user.displayName
        // Prefixes the handle with @, so username sam shows as @sam.
        holder.username.text = "@${user.username}"
        holder.emoji.text = user.emoji

        // An empty image string falls back to the bundled default avatar, and either picture is
        // cropped to a circle.
        Glide.with(holder.itemView.context)
            .load(user.profileImage.ifEmpty { R.drawable.ic_default_profile_avatar })
            .circleCrop()
            .into(holder.profileImage)

        // The listener captures this position's user; when a recycled row is rebound, it is
        // replaced with the new user.
        holder.itemView.setOnClickListener {
            onUserSelected(user)
        }
    }

    override fun getItemCount(): Int = users.size
}
