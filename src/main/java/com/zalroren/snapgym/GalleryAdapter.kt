/*
 * Binds a list of posts into grid cells that each show one thumbnail, loaded with Glide, plus at
 * most one badge (video or multi-image), and open PostDetailActivity with the post's id when
 * tapped. The RecyclerView creates holders through onCreateViewHolder, then calls onBindViewHolder
 * for each visible position. The adapter reads postList directly, so changes to that list appear
 * only after the caller notifies the adapter.
 */
package com.zalroren.snapgym

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

class GalleryAdapter(private val postList: ArrayList<Post>) :
    RecyclerView.Adapter<GalleryAdapter.GalleryViewHolder>() {

    class GalleryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val galleryImage: ImageView = itemView.findViewById(R.id.galleryImage)
        val videoIndicator: ImageView = itemView.findViewById(R.id.videoIndicator)
        val multiImageIndicator: ImageView = itemView.findViewById(R.id.multiImageIndicator)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GalleryViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_gallery_post, parent, false)
        return GalleryViewHolder(view)
    }

    override fun onBindViewHolder(holder: GalleryViewHolder, position: Int) {
        val post = postList[position]
        
        // Prefers imageUrl, falls back to the first of mediaUrls, and ends with an empty string
        // when both are empty; a post with no imageUrl and two mediaUrls shows mediaUrls[0].
        val displayImg = if (post.imageUrl.isNotEmpty()) {
            post.imageUrl
        } else if (post.mediaUrls.isNotEmpty()) {
            post.mediaUrls[0]
        } else {
            ""
        }

        Glide.with(holder.itemView.context)
            .load(displayImg)
            .into(holder.galleryImage)
        
        // Video outranks multi-image: a video post with three mediaUrls shows only the video
        // badge. Every branch sets both badges, because holders are reused and would otherwise
        // keep the previous post's badges.
        if (post.isVideo) {
            holder.videoIndicator.visibility = View.VISIBLE
            holder.multiImageIndicator.visibility = View.GONE
        } else if (post.mediaUrls.size > 1) {
            holder.videoIndicator.visibility = View.GONE
            holder.multiImageIndicator.visibility = View.VISIBLE
        } else {
            holder.videoIndicator.visibility = View.GONE
            holder.multiImageIndicator.visibility = View.GONE
        }

        // The listener is replaced on each bind, so a recycled cell opens the post it now shows
        // rather than the one it showed before.
        holder.itemView.setOnClickListener {
            val intent = Intent(holder.itemView.context, PostDetailActivity::class.java)
            intent.putExtra("postId", post.postId)
            holder.itemView.context.startActivity(intent)
        }
    }

    override fun getItemCount() = postList.size
}
