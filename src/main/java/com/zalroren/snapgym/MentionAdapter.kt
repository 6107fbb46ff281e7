package com.zalroren.snapgym

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

/**
 * Suggestions for an @mention. The list is filled by MentionWatcher and read by position, so it
 * notifies this adapter after every change.
 */
class MentionAdapter(
    private val list: ArrayList<User>,
    private val onClick: (User) -> Unit
) : RecyclerView.Adapter<MentionAdapter.MentionViewHolder>() {

    /**
     * Both views are looked up once per holder, not on every bind.
     */
    class MentionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val profileImage: ImageView = itemView.findViewById(R.id.mentionProfileImage)
        val usernameTv: TextView = itemView.findViewById(R.id.mentionUsernameTv)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MentionViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_mention, parent, false)
        return MentionViewHolder(view)
    }

    override fun onBindViewHolder(holder: MentionViewHolder, position: Int) {
        val user = list[position]
        holder.usernameTv.text = "@${user.username}"

        // An empty profileImage falls back to the bundled avatar. dontAnimate shows the image at
        // once, without a transition, while rows are rebound during typing.
        Glide.with(holder.itemView.context)
            .load(if (user.profileImage.isNotEmpty()) user.profileImage else R.drawable.ic_default_profile_avatar)
            .dontAnimate()
            .circleCrop()
            .into(holder.profileImage)

        // The user captured at bind time is passed on, so a recycled row reports the user it shows.
        holder.itemView.setOnClickListener {
            onClick(user)
        }
    }

    /**
     * Reads the shared list directly, so the count is right only once MentionWatcher has notified
     * this adapter.
     */
    override fun getItemCount(): Int = list.size
}
