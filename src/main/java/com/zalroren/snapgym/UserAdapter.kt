/*
 * Shows users in a RecyclerView, one item_user row each, and opens ProfileActivity for the tapped
 * user. onCreateViewHolder inflates a row and UserViewHolder looks up its three views once.
 * onBindViewHolder then fills those views from userList by position, loads the avatar through
 * Glide and attaches a click listener that carries the user's uid.
 */
package com.zalroren.snapgym

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

/**
 * The list is held by reference and getItemCount reads its size on each call, so changes to it
 * show only after the adapter is notified.
 */
class UserAdapter(private val userList: ArrayList<User>) :
    RecyclerView.Adapter<UserAdapter.UserViewHolder>() {

    class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val profileImage: ImageView = itemView.findViewById(R.id.profileImage)
        val usernameTv: TextView = itemView.findViewById(R.id.usernameTv)
        val emailTv: TextView = itemView.findViewById(R.id.emailTv)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_user, parent, false)
        return UserViewHolder(view)
    }

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        val user = userList[position]
        val context = holder.itemView.context
        holder.usernameTv.text = user.username
        // The second line shows the full name when one is set and falls back to the email
        // otherwise (fullName itself would fall back to the username, already on the first line).
        holder.emailTv.text = "${user.firstName} ${user.lastName}".trim().ifEmpty { user.email }

        // An empty profileImage string loads the bundled default avatar instead; circleCrop trims
        // either image to a circle, and dontAnimate turns off Glide's animations.
        Glide.with(context)
            .load(if (user.profileImage.isNotEmpty()) user.profileImage else R.drawable.ic_default_profile_avatar)
            .dontAnimate()
            .circleCrop()
            .into(holder.profileImage)


        // The listener is set again on every bind, so a recycled row opens the profile of the user
        // it shows now, passed as the "uid" extra.
        holder.itemView.setOnClickListener {
            val intent = Intent(holder.itemView.context, ProfileActivity::class.java)
            intent.putExtra("uid", user.uid)
            holder.itemView.context.startActivity(intent)
        }
    }

    override fun getItemCount(): Int {
        return userList.size
    }
}
