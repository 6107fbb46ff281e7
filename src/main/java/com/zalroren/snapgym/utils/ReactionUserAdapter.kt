/*
 * Lists ReactionUser entries, one row each showing username, display name, emoji and a
 * circle-cropped profile picture. A row click hands that row's whole ReactionUser to onClick, and
 * the list is only read by index here, never changed.
 */
package com.zalroren.snapgym.utils

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.zalroren.snapgym.R

class ReactionUserAdapter(
    private val users: List<ReactionUser>,
    private val onClick: (ReactionUser) -> Unit
) : RecyclerView.Adapter<ReactionUserAdapter.ReactionUserViewHolder>() {

    /**
     * Holds the row's four views, looked up once when the holder is created.
     */
    class ReactionUserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val userImage: ImageView = itemView.findViewById(R.id.reactorProfileImage)
        val userName: TextView = itemView.findViewById(R.id.reactorUsernameTv)
        val userDisplayName: TextView = itemView.findViewById(R.id.reactorNameTv)
        val emojiBadge: TextView = itemView.findViewById(R.id.reactorEmojiTv)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReactionUserViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_reaction_user, parent, false)
        return ReactionUserViewHolder(view)
    }

    /**
     * Every field is set on each bind, so a recycled row does not keep the previous user's text or
     * image; an empty profileImage loads the default avatar drawable instead of a URL.
     */
    override fun onBindViewHolder(holder: ReactionUserViewHolder, position: Int) {
        val user = users[position]
        
        // Bind username
        holder.userName.text = user.username
        
        // Bind displayname
        holder.userDisplayName.text = user.displayName
        
        // Bind emoji - set the actual emoji character
        holder.emojiBadge.text = user.emoji
        
        // Load profile image, falling back to the default avatar when none is set
        Glide.with(holder.itemView.context)
            .load(user.profileImage.ifEmpty { R.drawable.ic_default_profile_avatar })
            .circleCrop()
            .into(holder.userImage)
        
        // Click listener
        holder.itemView.setOnClickListener {
            // The lambda captures the user bound at this position and does not read the list again
            // on click.
            onClick(user)
        }
    }

    override fun getItemCount() = users.size
}
