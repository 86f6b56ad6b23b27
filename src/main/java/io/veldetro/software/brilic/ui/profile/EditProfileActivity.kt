/*
 * Screen where the signed-in user edits their profile: text fields, avatar, up to ten gallery
 * images, one video, search visibility, app language and account deletion. It first shows the
 * cached BrilicApplication.user, then replaces it with fresh server data. Picked media become
 * local UserFile entries in UserMediaAdapter. Photos come back through onActivityResult. Videos go
 * through VideoCutActivity and return as a "video_cut_apply" local broadcast, where a thumbnail is
 * made. saveData merges the text fields that refreshInputsForm puts in `form` with the local files
 * into one multipart upload. changePhotoAs must be set by the adapter callbacks before a photo
 * picker opens, because onActivityResult reads it to decide whether the photo is an avatar or a
 * gallery image.
 */
package io.veldetro.software.brilic.ui.profile

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.adapter.UserMediaAdapter
import io.veldetro.software.brilic.models.FullUserDetail
import io.veldetro.software.brilic.models.Language
import io.veldetro.software.brilic.models.UserFile
import io.veldetro.software.brilic.ui.CameraActivity
import io.veldetro.software.brilic.ui.auth.LoginActivity
import io.veldetro.software.brilic.utils.BrilicApplication
import io.veldetro.software.brilic.utils.ParentActivity
import io.veldetro.software.brilic.utils.getCurrentAge
import io.veldetro.software.brilic.utils.handleHTTPError
import io.veldetro.software.brilic.utils.localize
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileOutputStream

import kotlinx.android.synthetic.main.activity_edit_profile.*

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

import retrofit2.HttpException

/**
 * Implements the adapter's delegate, so taps on avatar, gallery and video cells in the list land
 * in the did* callbacks below.
 */
class EditProfileActivity : ParentActivity(), UserMediaAdapter.UserFilesDelegate {
    /**
     * Created in onCreate. Its `files` list is what saveData reads to decide which avatar, images
     * and video to upload.
     */
    lateinit var adapter: UserMediaAdapter
    /**
     * Text fields for the next multipart save. refreshInputsForm only adds or overwrites keys and
     * never removes any, so a value set on an earlier save attempt is sent again later.
     */
    private var form: HashMap<String, String> = hashMapOf()
    /**
     * Request codes for startActivityForResult. GALLERY and CAMERA return photos, GALLERY_VIDEO
     * and VIDEO return videos, and APP_LANG_RC returns the chosen app language.
     */
    companion object {
        private const val GALLERY = 1
        private const val CAMERA = 2
        private const val VIDEO = 3
        private const val GALLERY_VIDEO = 4
        private const val APP_LANG_RC = 1853
    }
    /**
     * File paths from the latest pick. It is assigned in onActivityResult before each read, so the
     * lateinit is never read uninitialised on those paths.
     */
    lateinit var path: MutableList<String>
    // resimleri yüklemek için mi yoksa avatar mı o
    private var changePhotoAs = "gallery" // ["avatar", "gallery"]

    /**
     * Registered in onCreate for three local-broadcast actions and unregistered in onDestroy, so
     * callbacks reach only a live activity.
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent ?: return
            // "user_data_update" redraws from the cached user. "application_language_apply" is
            // accepted but does nothing here.
            when (intent.action) {
                "user_data_update" -> displayUserData()
                "application_language_apply" -> {
                }
                "video_cut_apply" -> {
                    // The "video_path" extra is required: the `!!` throws if the broadcast carries
                    // no extras.
                    val filePath = intent.extras!!.getString("video_path")
                    Log.e("video Path", filePath)
                    val videoFile = File(filePath)
                    val bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND)
                    // The thumbnail goes to the cache dir under the video's base name, so
                    // "clip.mp4" gives "clip.png". An older file of that name is deleted first so
                    // a re-cut replaces it.
                    val savedFile = File(cacheDir, "${videoFile.nameWithoutExtension}.png")
                    if (savedFile.exists()) savedFile.delete()

                    val outputStream = FileOutputStream(savedFile)
                    // PNG is lossless, so the quality value 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                    outputStream.flush()
                    outputStream.close()

                    // The thumbnail is the cell's filePath and the real video sits in videoPath.
                    // saveData later uploads both as "video_file" and "video_thumbnail".
                    adapter.addFile(UserFile(savedFile.absolutePath, UserFile.Type.VIDEO, true, videoPath = filePath))
                    recyclerView.scrollToPosition(adapter.itemCount - 1)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        // Locks the screen to portrait so rotation does not recreate the activity during a pick or
        // upload.
        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // set the user images adapter
        adapter = UserMediaAdapter(this)
        adapter.delegate = this
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        recyclerView.isNestedScrollingEnabled = false
        // The launch intent is passed through onNewIntent only so its IMAGE_CAMERA extra gets
        // logged.
        onNewIntent(intent)
        backBtn.setOnClickListener { finish() }
        saveBtn.setOnClickListener { saveData() }
        val intentFilter = IntentFilter("user_data_update")
        intentFilter.addAction("application_language_apply")
        intentFilter.addAction("video_cut_apply")
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter)
        editProfileAddVideo.setOnClickListener {
            // All three permissions are needed. If any one is missing, all three are requested
            // under code 1506, and onRequestPermissionsResult opens the video dialog once all are
            // granted.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), 1506)
            }else{
                showVideoDialog()
            }
        }
        editProfileBasicInfo.setOnClickListener { _ ->
            BasicInfoActivity.newInstance().show(supportFragmentManager,"BasicInfoFragment")
        }

        editProfileLocalize.setOnClickListener {
            LocalizationActivity.newInstance().show(
                supportFragmentManager,
                "LocalizationFragment"
            )
        }

        editProfileLookingForBtn.setOnClickListener {
            ChooseInterestedActivity.newInstance().show(supportFragmentManager, "InterestsFragment")
        }

        editProfileLanguage.setOnClickListener {
            // The chosen language comes back in onActivityResult under APP_LANG_RC.
            startActivityForResult(Intent(this, ApplicationLanguageActivity::class.java), APP_LANG_RC)
        }
        hideProfileBtn.setOnClickListener {
            // The switch flips locally first, and its new state is what gets sent to the server.
            hideProfileSwitch.isChecked = !hideProfileSwitch.isChecked
            hideUserFromSearch(hideProfileSwitch.isChecked)
        }
        deleteBtn.setOnClickListener {
            val dialog = AlertDialog.Builder(this)
                    .setTitle("delete_account".localize())
                    .setMessage("delete_account_message".localize())
                    .setPositiveButton("delete".localize()) { dialogInterface, _ ->
                        dialogInterface.dismiss()
                        deleteAccount()
                    }
                    .setNegativeButton("cancel".localize(), null)
                    .create()
            // Deletion runs only after the user confirms with the positive button.
            dialog.show()
        }
        blockBtn.setOnClickListener {// Blocked Users Activity
            val intent = Intent(this@EditProfileActivity, BlockedUsersActivity::class.java)
            startActivity(intent)
        }
        // display user data to edit
        displayUserData()
        // get full user detail
        getUserData()
    }


    /**
     * Sends the hidden flag and stores the returned user as the new cached user. The loading state
     * covers the request in both outcomes.
     */
    private fun hideUserFromSearch(hide: Boolean){
        toggleLoading()
        BrilicApplication.apiInterface().hideFromSearch(hide)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({user ->
                BrilicApplication.user = user
                toggleLoading(false)
            }, { error ->
                error.printStackTrace()
                // HTTP errors go to handleHTTPError. If that throws, a toast with the error text
                // is shown instead. The same pattern repeats in every request below.
                if (error is HttpException) {
                    try {
                        handleHTTPError(this, error)
                    } catch (e:Exception){
                        Toast.makeText(this, error.localizedMessage, Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(this, error.localizedMessage, Toast.LENGTH_LONG).show()
                }
                toggleLoading(false)
            })
    }

    /**
     * get full user details from server...
     */
    private fun getUserData(){
        // Calls displayUserData(user), which also writes the result into BrilicApplication.user.
        // Because onCreate draws the cached user first, the screen fills at once and then
        // refreshes.
        toggleLoading()
        BrilicApplication.apiInterface().getCurrentUserDetails()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({user ->
                displayUserData(user)
                toggleLoading(false)
            }, { error ->
                error.printStackTrace()
                if (error is HttpException) {
                    try {
                        handleHTTPError(this, error)
                    } catch (e:Exception) {
                        e.printStackTrace()
                        Toast.makeText(this, error.localizedMessage, Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(this, error.localizedMessage, Toast.LENGTH_LONG).show()
                }
                toggleLoading(false)
            })
    }

    /**
     * Builds one multipart body from text fields and new media and posts it. On success it caches
     * the returned user and closes the screen.
     */
    private fun saveData(){
        // Runs first so `form` holds the current text inputs before they are copied into the body.
        refreshInputsForm()
        // Only local images are uploaded. Gallery images already on the server are not sent again.
        val files = adapter.files.filter { it.fileType == UserFile.Type.IMAGE && it.filePath != null && it.isLocal }
        // Any avatar counts, local or remote. A save with no avatar at all stops here with a
        // toast.
        val avatar = adapter.files.firstOrNull { it.fileType == UserFile.Type.AVATAR && it.filePath != null }
        // Only the first local video is taken.
        val video = adapter.files.firstOrNull { it.fileType == UserFile.Type.VIDEO && it.filePath != null && it.isLocal }

        if (avatar == null){
            Toast.makeText(this, "select_avatar_image".localize(), Toast.LENGTH_SHORT).show()
            return
        }
        val builder = MultipartBody.Builder()
        builder.setType(MultipartBody.FORM)
        // Each form entry becomes a plain text part, such as "about_me" or "email".
        form.forEach { item ->
            builder.addFormDataPart(item.key, item.value)
        }

        if (avatar.isLocal){
            val file = File(avatar.filePath)
            // Only a local avatar is sent. A remote avatar needs no part.
            builder.addFormDataPart("avatar", file.name, file.asRequestBody(
                    "multipart/form-data".toMediaTypeOrNull()))

        }
        for (item in files) {
            val file = File(item.filePath)
            // Every new image is sent under the same part name "gallery", one part per file.
            builder.addFormDataPart("gallery", file.name, file.asRequestBody(
                    "multipart/form-data".toMediaTypeOrNull()))
        }

        if (video != null){
            val videoFile = File(video.videoPath)
            val videoThumb = File(video.filePath)
            builder.addFormDataPart("video_file", videoFile.name, videoFile.asRequestBody("video/mp4".toMediaTypeOrNull()))
            // The thumbnail's media type comes from its extension, so "clip.png" is sent as
            // "image/png".
            builder.addFormDataPart("video_thumbnail", videoThumb.name, videoThumb.asRequestBody("image/${videoThumb.extension}".toMediaTypeOrNull()))
        }

        try {
            // OkHttp's build() throws IllegalStateException when no part was added. For example,
            // with a remote avatar, no form fields and no new files, nothing is sent and the
            // activity just finishes.
            val body = builder.build()

            toggleLoading()
            BrilicApplication.apiInterface().updateUserData(body)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response ->
                        BrilicApplication.user = response.user
                        // On success the loading state is not reset because the activity closes.
                        finish()
                    }, {error ->
                        error.printStackTrace()
                        if (error is HttpException) {
                            try {
                                handleHTTPError(this, error)
                            } catch (e:Exception) {
                                Toast.makeText(this, error.localizedMessage, Toast.LENGTH_LONG).show()
                            }
                        } else {
                            Toast.makeText(this, error.localizedMessage, Toast.LENGTH_LONG).show()
                        }
                        toggleLoading(show = false)
                    })
        }catch (e:IllegalStateException){
            finish()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        // The `!!` means a null intent throws here. This method only logs the camera path.
        if (intent!!.getStringExtra("IMAGE_CAMERA") != null)
            Log.e("Intent Img", intent.getStringExtra("IMAGE_CAMERA"))
        super.onNewIntent(intent)
    }

    @SuppressLint("SetTextI18n")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // GALLERY and GALLERY_VIDEO enter whatever the result code, while CAMERA enters only on
        // RESULT_OK. GALLERY_VIDEO checks RESULT_OK again below, and the GALLERY branch skips
        // cancelled picks through its null-data check.
        if ((requestCode == GALLERY_VIDEO || requestCode == GALLERY ) || (requestCode == CAMERA && resultCode == Activity.RESULT_OK)){
            if (requestCode == CAMERA){
                Log.e("Result OK", data!!.getStringExtra("IMAGE_CAMERA"))
                // CameraActivity returns the saved photo path in the IMAGE_CAMERA extra.
                path = mutableListOf(data.getStringExtra("IMAGE_CAMERA"))
                Log.d("PATH", path.toString())
                if (changePhotoAs == "avatar"){ // tek resimi yükle...
                    adapter.addFile(UserFile(path.first(), UserFile.Type.AVATAR, isLocal = true))
                }else{ // çoklu resim yükle
                    // The new image count plus the images already in the adapter may not exceed
                    // 10. For example, 9 existing images plus 1 is allowed, and 10 plus 1 is
                    // rejected.
                    if (path.size + adapter.imagesCount() > 10) { // maximum 10 images
                        val message = "select_max_photos".localize()
                        // The message's placeholder receives 10 minus the adapter's total item
                        // count.
                        val messageStr = String.format(message, 10 - adapter.itemCount)
                        Toast.makeText(this, messageStr, Toast.LENGTH_LONG).show()
                    }else{
                        path.forEach {
                            adapter.addFile(UserFile(it, UserFile.Type.IMAGE, isLocal = true))
                        }
                        // Called after every change to the image list, here and after each removal
                        // below.
                        adapter.togglePlusButton()
                    }
                    // scroll to last item
                    recyclerView.scrollToPosition(adapter.itemCount - 1)
                }
            }else if (requestCode == GALLERY_VIDEO && resultCode == Activity.RESULT_OK){
                if (data != null && data.data != null){
                    val contentUri = data.data
                    // The picked content URI is turned into a file path for VideoCutActivity. The
                    // cut result returns later through the "video_cut_apply" broadcast, not
                    // through this callback.
                    path = mutableListOf(getPath(this, contentUri!!))
                    val intent = Intent(this, VideoCutActivity::class.java)
                    intent.putExtra("path", path.first())
                    startActivity(intent)
                }
            }else{
                try {
                    if (data != null && data.data != null) {
                        val contentUri = data.data!!
                        // The full-size bitmap is decoded so it can be rotated before use.
                        var bitmap = MediaStore.Images.Media.getBitmap(contentResolver, contentUri)
                        val imagePath = getPath(applicationContext, contentUri)
                        // rotate the picked image according to its EXIF orientation
                        when (if (File(imagePath).exists()) ExifInterface(imagePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) else ExifInterface.ORIENTATION_NORMAL) {
                            ExifInterface.ORIENTATION_ROTATE_180 -> bitmap = rotateImage(bitmap, 180f)
                            ExifInterface.ORIENTATION_ROTATE_90 -> bitmap = rotateImage(bitmap, 90f)
                            ExifInterface.ORIENTATION_ROTATE_270 -> bitmap = rotateImage(bitmap, 270f)
                        }
                        // The rotated bitmap is written to MediaStore at a third of its size and
                        // resolved back to a path. The upload therefore uses this rotated, smaller
                        // copy, not the picked original.
                        val uri: Uri = getImageUri(applicationContext, bitmap)
                        path = mutableListOf(getPath(applicationContext, uri))

                        if (changePhotoAs == "avatar"){ // tek resimi yükle...
                            adapter.addFile(UserFile(path.first(), UserFile.Type.AVATAR, isLocal = true))
                        } else{ // çoklu resim yükle
                            if (path.size + adapter.imagesCount() > 10) { // maximum 10 images
                                val message = "select_max_photos".localize()
                                val messageStr = String.format(message, 10 - adapter.itemCount)
                                Toast.makeText(this, messageStr, Toast.LENGTH_LONG).show()
                            }else{
                                path.forEach {
                                    adapter.addFile(UserFile(it, UserFile.Type.IMAGE, isLocal = true))
                                }
                                adapter.togglePlusButton()
                            }
                            // scroll to last item
                            recyclerView.scrollToPosition(adapter.itemCount - 1)
                        }
                    }

                } catch (error: Throwable) {
                    // Any decode, EXIF or save failure is only logged, and no file is added.
                    error.printStackTrace()
                }
            }
        }

        if (requestCode == VIDEO && resultCode == Activity.RESULT_OK) {
            // CameraActivity returns the recorded video path in the "VIDEO" extra. The video goes
            // to VideoCutActivity just like a gallery video.
            path = mutableListOf(data!!.getStringExtra("VIDEO"))
            val intent = Intent(this, VideoCutActivity::class.java)
            intent.putExtra("path", path.first())
            startActivity(intent)
        }


        if (requestCode == APP_LANG_RC){
            // Runs for any result code. If the result has no "language" parcelable, nothing
            // happens.
            val language = data?.extras?.getParcelable<Language>("language")
            if (language != null) {
                // The language is stored locally before the server call, so the local setting
                // stays even if the request fails.
                BrilicApplication.instance.setUserAppLanguage(language.iso)
                toggleLoading()
                BrilicApplication.apiInterface().updateUserAppLanguage(language.iso)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({user ->
                            BrilicApplication.user = user
                            displayUserData(user)
                            toggleLoading(show = false)
                        }, { error ->
                            error.printStackTrace()
                            // Non-HTTP errors are only logged in this branch, with no toast.
                            if (error is HttpException) {
                                try {
                                    handleHTTPError(this, error)
                                } catch (e: Exception) {
                                    Toast.makeText(this, error.localizedMessage, Toast.LENGTH_SHORT).show()
                                }
                            }

                            toggleLoading(show = false)
                        })
            }
        }
    }

    @SuppressLint("SetTextI18n")
    fun displayUserData(user: FullUserDetail = BrilicApplication.user){
        // The passed user becomes the cached user, which refreshInputsForm later compares the
        // email against.
        BrilicApplication.user = user
        // Gelen verileri güncelle
        val userName = user.name
        val userAge = user.birthday?.getCurrentAge()
        val gender = user.gender
        val aboutMe = user.about
        // Spoken language names are joined with ", ", for example "English, Turkish".
        val spokenLanguagesStr = user.spokenLanguage.joinToString(", ", "", "", truncated = "...") { it.name }

        var cityStr = ""
        // With a city the result reads "Izmir, Turkey". Without one only the country's common name
        // is shown.
        if (user.city != null) cityStr = "${user.city!!.name}, "
        val nationalityStr = "$cityStr${user.country?.commonName}"
        // The `!!` on gender means a user with no gender throws here.
        editProfileBasicInfoText.text = "$userName, $userAge, ${gender!!.capitalize()}"
        val nationalityLBl = "s_i_speak_s".localize()
        // The localized format receives the nationality text first and the spoken languages
        // second.
        editProfileLocalizeText.text = String.format(nationalityLBl, nationalityStr, spokenLanguagesStr)
        // An empty about text from the server does not clear what is already in the field.
        if (!aboutMe.isNullOrEmpty()) editProfileAboutMe.setText(aboutMe)

        // add user files; those picked here and not saved yet are kept
        val localFiles = adapter.files.filter { it.isLocal && it.filePath != null }
        adapter.resetAdapter()
        val userAvatar = user.avatar
        if (userAvatar != null)
            adapter.addFile(UserFile(userAvatar, UserFile.Type.AVATAR, isLocal = false))

        user.gallery.forEach {
            // remoteId is kept so deleteGalleryImageFromServer can name the image to delete.
            adapter.addFile(UserFile(it.image, UserFile.Type.IMAGE, isLocal = false, remoteId = it.id))
        }

        if (user.videoFile != null){
            // Matches the local video layout: the thumbnail is filePath and the video URL is
            // videoPath.
            adapter.addFile(UserFile(user.videoThumb, UserFile.Type.VIDEO, isLocal = false, videoPath = user.videoFile))
        }
        localFiles.forEach { adapter.addFile(it) }

        wantToFindLabel.text = user.wantToFind.capitalize()
        //  user account info...
        editProfileEmailInput.setText(user.email)
        hideProfileSwitch.isChecked = user.isHidden
        editProfileLanguageText.text = user.language?.nativeName
        // The password fields can be edited only for accounts whose loginType is "manual".
        editProfileNewPasswordInput.isEnabled = user.loginType == "manual"
        editProfileOldPasswordInput.isEnabled = user.loginType == "manual"
    }

    /**
     * Fills `form` from the inputs. A missing old password only shows a toast and leaves the email
     * or password keys out; saveData still goes on with the remaining fields.
     */
    private fun refreshInputsForm() {
        val aboutMeLength = editProfileAboutMe.text.toString().count()
        if (aboutMeLength > 0) form["about_me"] = editProfileAboutMe.text.toString()
        if (!editProfileEmailInput.text.isNullOrEmpty()) {
            val email = editProfileEmailInput.text!!.toString().toLowerCase()
            if (email != BrilicApplication.user.email){
                if (editProfileOldPasswordInput.text.isNullOrEmpty()) {
                    Toast.makeText(this, "old_password_required_email".localize(), Toast.LENGTH_SHORT).show()
                } else {
                    form["email"] = editProfileEmailInput.text.toString()
                    form["old_password"] = editProfileOldPasswordInput.text.toString()
                }
            }
        }
        if (!editProfileNewPasswordInput.text.isNullOrEmpty()) {
            if (editProfileOldPasswordInput.text.isNullOrEmpty()) {
                Toast.makeText(this, "old_password_required_password".localize(), Toast.LENGTH_SHORT).show()
            } else {
                // old_password is shared by the email and password changes. Both write the same
                // input value.
                form["old_password"] = editProfileOldPasswordInput.text.toString()
                form["new_password"] = editProfileNewPasswordInput.text.toString()
            }
        }
    }

    override fun didWantToAddAvatar(userFile: UserFile, position: Int) {
        // The mode is set before the permission check, so a picture picked after a 1507 grant is
        // still treated as the avatar.
        changePhotoAs = "avatar"
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), 1507)
        }else{
            showPictureDialog()
        }
    }



    //Resim seçimi를 위한 popup dialog를 보여줌
    private fun showPictureDialog() {
        val pictureDialog = AlertDialog.Builder(this)
        pictureDialog.setTitle("Select Action")
        val pictureDialogItems = arrayOf("Select photo from gallery", "Capture photo from camera")
        // Item 0 opens the gallery picker and item 1 opens CameraActivity for a photo.
        pictureDialog.setItems(pictureDialogItems) { _, which ->
            when (which) {
                0 -> choosePhotoFromGallary()
                1 -> takePhotoFromCamera()
            }
        }
        pictureDialog.show()
    }


    //비디오 선택을 위한 popup dialog를 보여줌
    private fun showVideoDialog() {
        val pictureDialog = AlertDialog.Builder(this)
        pictureDialog.setTitle("Select Action")
        val pictureDialogItems = arrayOf("Select video from gallery", "Record video from camera")
        // Item 0 opens the video gallery and item 1 records through CameraActivity.
        pictureDialog.setItems(pictureDialogItems) { _, which ->
            when (which) {
                0 -> chooseVideoFromGallery()
                1 -> recordVideoFromCamera()
            }
        }
        pictureDialog.show()
    }

   //갤러리에서 비디오를 선택합니다.
    private fun chooseVideoFromGallery() {
        val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
        // The picked video comes back under GALLERY_VIDEO.
        startActivityForResult(galleryIntent, GALLERY_VIDEO)
    }

    private fun recordVideoFromCamera() {
        val intent = Intent(this, CameraActivity::class.java)
        // The "CAMERA_TYPE" extra chooses video mode. The result comes back under VIDEO.
        intent.putExtra("CAMERA_TYPE", "video")
        startActivityForResult(intent, VIDEO)
    }

    //갤러리에서 사진을 선택합니다. 
    private fun choosePhotoFromGallary() {
        val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        // The result comes back under GALLERY, which is handled in the final else branch of
        // onActivityResult.
        startActivityForResult(galleryIntent, GALLERY)
    }

    //카메라에 사진을 찍습니다.
    private fun takePhotoFromCamera() {
        val intent = Intent(this, CameraActivity::class.java)
        // The captured photo path comes back under CAMERA in the IMAGE_CAMERA extra.
        intent.putExtra("CAMERA_TYPE", "picture")
        startActivityForResult(intent, CAMERA)
    }

    private fun rotateImage(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        // Returns a new, filtered bitmap. For 90 and 270 degrees the width and height swap, so
        // 400x300 becomes 300x400.
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height,
                matrix, true)
    }

    /**
     * Reads the DATA column of the first row for the URI. It returns the literal "Not found" when
     * there is no cursor or no row, and getColumnIndexOrThrow throws if the column is absent.
     */
    private fun getPath(context: Context, uri: Uri): String {
        var result: String? = null
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        val cursor: Cursor? = context.contentResolver.query(uri, projection, null, null, null)
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndexOrThrow(projection[0]))
            }
            cursor.close()
        }
        return result ?: "Not found"
    }

    private fun getImageUri(inContext: Context, inImage: Bitmap): Uri {
        val path: String = try {
            val root = Environment.getExternalStorageDirectory()
            if (root != null) {
                val cameraDirectory = File(root, "DCIM/Camera")
                // Creates DCIM/Camera on external storage if it is missing.
                if (!cameraDirectory.exists()) cameraDirectory.mkdirs()
            }
            // Each side is scaled by integer division by 3, so 3000x4000 becomes 1000x1333. The
            // image is titled "brilic".
            MediaStore.Images.Media.insertImage(inContext.contentResolver, Bitmap.createScaledBitmap(inImage, inImage.width / 3, inImage.height / 3, true), "brilic", null)
        }catch (e:IllegalStateException){
            e.printStackTrace()
            ""
        }
        // The MediaStore URI is returned so getPath can resolve it to a file path.
        return Uri.parse(path)
    }

    /**
     * Request codes 1507 (photo) and 1506 (video) match the permission requests made for the
     * avatar, gallery and video buttons. An empty grantResults array means the request was
     * interrupted, so nothing is done then, nor when a permission was denied.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode){
            1507 -> {
                if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) showPictureDialog()
            }
            1506 -> {
                if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) showVideoDialog()
            }
        }
    }

    override fun didWantToUploadGallery(userFile: UserFile, position: Int) {
        // Same flow as didWantToAddAvatar, but picks are added as gallery images and capped at
        // ten.
        changePhotoAs = "gallery"
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), 1507)
        }else{
            showPictureDialog()
        }
    }

    /**
     * All three delete callbacks share one confirmation flow.
     */
    override fun didWantToDeleteVideo(userFile: UserFile, position: Int) {
        showDeleteAlert(userFile, position)
    }


    override fun didWantToDeleteAvatar(userFile: UserFile, position: Int) {
        showDeleteAlert(userFile, position)
    }

    override fun didWantToDeleteGalleryImage(userFile: UserFile, position: Int) {
        showDeleteAlert(userFile, position)
    }

    private fun showDeleteAlert(userFile: UserFile, position: Int){
        // An avatar is never just deleted, because saveData requires one. Tapping delete on it
        // starts the replace flow instead.
        if (userFile.fileType == UserFile.Type.AVATAR) {
            didWantToAddAvatar(userFile, position)
        } else {
            val dialog = AlertDialog.Builder(this)
                    .setTitle("confirm_image_delete".localize())
                    .setMessage("delete_this_image".localize())
                    .setPositiveButton("delete".localize()) { dialogInterface, _ ->
                        if (userFile.isLocal){
                            adapter.removeFile(position)
                            adapter.togglePlusButton()
                        }else{
                            if (userFile.fileType == UserFile.Type.VIDEO){// delete video
                                // No id is sent for the video. The position is used only to remove
                                // the cell after success.
                                deleteVideoFromServer(position)
                            }else{// delete Gallery image
                                deleteGalleryImageFromServer(userFile, position)
                            }
                        }
                        dialogInterface.dismiss()
                    }
                    .setNegativeButton("cancel".localize(), null)
                    .create()
            dialog.show()
        }
    }

    private fun deleteGalleryImageFromServer(userFile: UserFile, position: Int) {
        toggleLoading()
        // The response body is closed after success, and the cell at the position captured when
        // the dialog opened is removed.
        BrilicApplication.apiInterface().deleteGalery(userFile.remoteId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ respose ->
                adapter.removeFile(position)
                adapter.togglePlusButton()
                toggleLoading(show = false)
                respose.close()
            }, { error ->
                error.printStackTrace()
                if (error is HttpException) {
                    try {
                        handleHTTPError(this, error)
                    } catch (e:Exception) {
                        e.printStackTrace()
                        Toast.makeText(this, error.localizedMessage, Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(this, error.localizedMessage, Toast.LENGTH_LONG).show()
                }
                toggleLoading(show = false)
            })
    }

    private fun deleteVideoFromServer(position: Int) {
        toggleLoading()
        BrilicApplication.apiInterface().deleteUserVideo()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({user ->
                BrilicApplication.user = user
                adapter.removeFile(position)
                toggleLoading(show = false)
            }, { error ->
                error.printStackTrace()
                if (error is HttpException) {
                    try {
                        handleHTTPError(this, error)
                    } catch (e:Exception) {
                        e.printStackTrace()
                        Toast.makeText(this, error.localizedMessage, Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(this, error.localizedMessage, Toast.LENGTH_LONG).show()
                }
                toggleLoading(show = false)
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
    }

    /**
     * While a request runs, the save button is hidden and the progress bar shown, so save cannot
     * be pressed again mid-request.
     */
    private fun toggleLoading(show: Boolean = true){
        if (show){
            saveBtn.visibility = View.GONE
            progressBar.visibility = View.VISIBLE
        }else{
            saveBtn.visibility = View.VISIBLE
            progressBar.visibility = View.GONE
        }
    }

    /**
     * On success it clears the login flag and token, and replaces the cached user with an empty
     * FullUserDetail. It then closes the response, opens LoginActivity and finishes this screen.
     */
    internal fun deleteAccount() {
        toggleLoading()
        BrilicApplication.apiInterface().deleteAccount()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe( {
                BrilicApplication.instance.setUserLoggedIn(false)
                BrilicApplication.instance.deleteUserToken()
                BrilicApplication.user = FullUserDetail()
                it.close()
                val intent = Intent(this, LoginActivity::class.java)
                // CLEAR_TOP closes any activities above an existing LoginActivity in the task
                // instead of stacking a new one on top of them.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
                finish()
            }, {
                it.printStackTrace()
                if (it is HttpException) {
                    try {
                        handleHTTPError(this, it)
                    } catch (e:Exception) {
                        e.printStackTrace()
                        Toast.makeText(this, it.localizedMessage, Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(this, it.localizedMessage, Toast.LENGTH_LONG).show()
                }
                toggleLoading(show = false)
            })
    }
}
