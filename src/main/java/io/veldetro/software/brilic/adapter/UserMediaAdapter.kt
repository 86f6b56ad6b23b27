/*
 * Backs a RecyclerView profile media grid from one list of UserFile entries: an avatar, gallery
 * images, a video and a trailing plus entry that serves as the add slot. addFile overwrites an
 * existing avatar or video in place and inserts other entries ahead of the video and the plus
 * entry. It then calls togglePlusButton, which hides the plus entry at ten images and restores it
 * below that. Taps on a cell are passed to the UserFilesDelegate, and the adapter does not change
 * its list in response.
 */
package io.veldetro.software.brilic.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso
import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.models.UserFile
import java.io.File

class UserMediaAdapter(val context: Activity) : RecyclerView.Adapter<UserMediaAdapter.ViewHolder>() {
    /**
     * The same instance is looked up with contains and indexOf, so it must stay the only object
     * that stands for the plus cell; togglePlusButton keeps its filePath null so it binds as an
     * empty add cell.
     */
    private val plusButton: UserFile = UserFile(null, UserFile.Type.IMAGE, true)
    /**
     * The insert indexes in addFile assume that the plus entry, when present, is last, and that a
     * video, when present, sits right before it.
     */
    val files : MutableList<UserFile> = mutableListOf(plusButton)
    var delegate: UserFilesDelegate? = null

    /**
     * Every type inflates the same layout, so these values only stop RecyclerView from reusing a
     * holder across kinds.
     */
    override fun getItemViewType(position: Int): Int {
        val file = files[position]
        return when(file.fileType) {
            UserFile.Type.AVATAR -> 0
            UserFile.Type.VIDEO -> -1
            UserFile.Type.IMAGE -> 1
        }
    }

    /**
     * Example with [avatar, image, video, plus]: a new image lands at 4 - 2 = 2, just before the
     * video; with [avatar, plus] it lands at 2 - 1 = 1.
     */
    fun addFile(userFile: UserFile) {
        val userAvatar = files.firstOrNull { it.fileType == UserFile.Type.AVATAR }
        val userVideo = files.firstOrNull { it.fileType == UserFile.Type.VIDEO }

        if (userAvatar != null && userFile.fileType == UserFile.Type.AVATAR) {   // we add the new avatar using the old avatar index
            files[files.indexOf(userAvatar)].filePath = userFile.filePath
            files[files.indexOf(userAvatar)].isLocal = userFile.isLocal
            notifyItemChanged(files.indexOf(userAvatar))

        } else if (userVideo != null && userFile.fileType == UserFile.Type.VIDEO) {
            files[files.indexOf(userVideo)].filePath = userFile.filePath
            files[files.indexOf(userVideo)].isLocal = userFile.isLocal
            files[files.indexOf(userVideo)].videoPath = userFile.videoPath
            notifyItemChanged(files.indexOf(userVideo))

        } else {

            if (userVideo == null && files.contains(plusButton)) {    // let's add the new pic before the plus button
                files.add(files.size - 1, userFile)

            } else if (userVideo != null && files.contains(plusButton)) {  // let's add the new pic before the video and the plus button
                files.add(files.size - 2, userFile)
            }  else {
                // This branch runs once the plus entry has been removed at the image limit, so the
                // file is appended at the end.
                files.add(userFile)

            }

            notifyItemInserted(files.indexOf(userFile))
        }

        togglePlusButton()
    }

    private fun hasMaxImages() : Boolean {
        // The plus entry has a null path and is left out of the count; the test is equality, so it
        // holds at exactly ten.
        return files.filter { it.fileType != UserFile.Type.VIDEO && it.filePath != null }.size == 10   // video and plus button excluded
    }

    fun resetAdapter() {
        files.clear()
        files.add(plusButton)
        notifyDataSetChanged()
    }


    /**
     * This does not call togglePlusButton, so the plus entry is not put back here when the image
     * count drops.
     */
    fun removeFile(position: Int) {
        files.removeAt(position)
        notifyItemRemoved(position)
    }

    fun togglePlusButton() {

        plusButton.filePath = null

        if (!hasMaxImages() && !files.contains(plusButton)) {
            files.add(plusButton)
            notifyItemInserted(files.indexOf(plusButton))

        } else if (files.contains(plusButton) && hasMaxImages()) {

            val removeIndex = files.indexOf(plusButton)
            files.remove(plusButton)
            notifyItemRemoved(removeIndex)
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_profile_image, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return files.size
    }

    fun imagesCount() : Int {
        return files.filter { it.fileType != UserFile.Type.VIDEO && it.filePath != null }.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val file = files[position]
        holder.file = file
        val url = file.filePath

        holder.playImg.visibility = if (file.fileType == UserFile.Type.VIDEO) View.VISIBLE else View.GONE

        // A non-empty path fills the cell. Remote paths are appended to the server_url string and
        // media/, local ones load from disk, and both are cropped to 600 x 600.
        if (url != null && url.isNotEmpty()) {
            if (!file.isLocal) {
                Picasso
                    .with(context)
                    .load(context.getString(R.string.server_url) + "media/" +  url)
                    .centerCrop()
                    .resize(600, 600)
                    .into(holder.imageView)

            } else {
                Picasso
                    .with(context)
                    .load(File(url))
                    .centerCrop()
                    .resize(600, 600)
                    .into(holder.imageView)
            }

            holder.addButton.visibility = View.GONE
            holder.creditsText.visibility = View.GONE
            holder.deleBtn.visibility = View.VISIBLE

        } else {
            // Clears any image left on a recycled view, and any load still on its way to it.
            Picasso.with(context).cancelRequest(holder.imageView)
            holder.imageView.setImageResource(android.R.color.transparent)
            holder.deleBtn.visibility = View.GONE
            holder.addButton.visibility = View.VISIBLE
            holder.creditsText.visibility = View.VISIBLE
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: RoundedImageView = itemView.findViewById(R.id.userFileImage)
        val addButton: ImageButton = itemView.findViewById(R.id.addImgBtn)
        val playImg: ImageView = itemView.findViewById(R.id.playBnt)
        val deleBtn: RoundedImageView = itemView.findViewById(R.id.deleteBtn)
        val creditsText: TextView = itemView.findViewById(R.id.getCreditsText)
        /**
         * Set on every bind; the listeners below read whichever entry was bound to this holder
         * last.
         */
        lateinit var file: UserFile

        init {
            // While the list has no avatar, any add tap asks for an avatar; after that, only IMAGE
            // entries ask for a gallery upload, and other types do nothing.
            addButton.setOnClickListener {
                if (files.firstOrNull { it.fileType == UserFile.Type.AVATAR } == null) {
                    delegate?.didWantToAddAvatar(file, adapterPosition)

                } else if (file.fileType == UserFile.Type.IMAGE) {
                    delegate?.didWantToUploadGallery(file, adapterPosition)

                }
            }

            // Removal itself is left to the delegate, for example through removeFile.
            deleBtn.setOnClickListener {
                when(file.fileType) {
                    UserFile.Type.AVATAR -> delegate?.didWantToDeleteAvatar(file, adapterPosition)
                    UserFile.Type.IMAGE -> delegate?.didWantToDeleteGalleryImage(file, adapterPosition)
                    UserFile.Type.VIDEO -> delegate?.didWantToDeleteVideo(file, adapterPosition)
                }
            }

        }
    }

    interface UserFilesDelegate {
        fun didWantToUploadGallery(userFile: UserFile, position: Int)
        fun didWantToAddAvatar(userFile: UserFile, position: Int)
        fun didWantToDeleteAvatar(userFile: UserFile, position: Int)
        fun didWantToDeleteGalleryImage(userFile: UserFile, position: Int)
        fun didWantToDeleteVideo(userFile: UserFile, position: Int)
    }

}
