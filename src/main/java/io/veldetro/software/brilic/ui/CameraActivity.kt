/*
 * Runs a camera screen for either stills or short videos, chosen by the CAMERA_TYPE extra. With
 * "video", the session is switched to video with a 15 second cap and a countdown label is shown.
 * The shot button then toggles recording; in any other mode it takes a picture. Results come back
 * through the camera listener. A picture is decoded, shrunk, stored in MediaStore and returned as
 * a file path. A video is returned as a file URI string. The camera follows the activity lifecycle
 * and is also started once requested permissions are all granted.
 */
package io.veldetro.software.brilic.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraUtils
import com.otaliastudios.cameraview.Facing
import com.otaliastudios.cameraview.SessionType
import io.veldetro.software.brilic.R
import kotlinx.android.synthetic.main.activity_camera.*
import java.io.File

class CameraActivity: AppCompatActivity() {

    /**
     * Set when recording starts, so the next tap stops it; nothing resets it, because the activity
     * finishes once the video arrives.
     */
    var isRecording: Boolean = false

    /**
     * Tracks whether the last tap set the front camera; each tap flips this flag and the facing
     * together.
     */
    private var isSwitched: Boolean = false

    /**
     * Assigned only inside onBitmapReady, so reading it before a picture has been decoded throws.
     */
    lateinit var capturedBitmap: Bitmap

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_camera)

        camera.setLifecycleOwner(this)

        shotBtn.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {

                // The extra is read on every tap; a missing extra is null, which does not equal
                // "video", so picture mode applies.
                if (intent!!.getStringExtra("CAMERA_TYPE") == "video"){
                    if (isRecording){
                        camera.stopCapturingVideo()
                    }else{
                        camera.startCapturingVideo(null)
                        Log.e("Video", "ok")
                        shotBtn.isSelected = true
                        isRecording = true

                        // The countdown matches the 15000 ms maximum set below and ticks each
                        // second. For example, 9400 ms left gives 9 seconds, shown as 00:09, while
                        // 12000 ms gives 00:12.
                        object : CountDownTimer(15000, 1000) {
                            override fun onTick(millisUntilFinished: Long) {
                                val seconds = millisUntilFinished / 1000
                                if (seconds < 10){
                                    timerText.text = "00:0$seconds"
                                }else{
                                    timerText.text = "00:$seconds"
                                }

                            }
                            override fun onFinish() {
                            }
                        }.start()
                    }
                }else{
                    // The JPEG bytes come back through onPictureTaken.
                    camera.capturePicture()
                }

            }
        })

        switchCameraBtn.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                if (!isSwitched){
                    camera.setFacing(Facing.FRONT)
                    isSwitched = true
                }else{
                    camera.setFacing(Facing.BACK)
                    isSwitched = false
                }
            }
        })

        // Only video mode changes the session type and shows the timer; the duration limit equals
        // the countdown length.
        if (intent!!.getStringExtra("CAMERA_TYPE") == "video"){
            camera.setSessionType(SessionType.VIDEO)
            camera.setVideoMaxDuration(15000)
            timerText.visibility = View.VISIBLE
        }

        camera.addCameraListener(object: CameraListener(){
            override fun onPictureTaken(jpeg: ByteArray?) {
                Log.e("Picture", jpeg.toString())
                super.onPictureTaken(jpeg)

                val intent = Intent()



                // The bitmap arrives through a callback, so the result is set and the activity
                // finished only there.
                CameraUtils.decodeBitmap(jpeg, object: CameraUtils.BitmapCallback{
                    override fun onBitmapReady(bitmap: Bitmap?) {

                        capturedBitmap = bitmap!!



                        val url = getImageUri(applicationContext, capturedBitmap)

                        // The extra holds a file path string, or "Not found" when the lookup
                        // fails.
                        intent.putExtra("IMAGE_CAMERA", getPath(applicationContext, url))
                        setResult(Activity.RESULT_OK, intent)

                        finish()
                    }
                })
            }

            override fun onVideoTaken(video: File?) {
                super.onVideoTaken(video)

                val intent = Intent()
                // Videos are returned as a file URI string, unlike pictures, which are returned as
                // a path.
                intent.putExtra("VIDEO", Uri.fromFile(video).toString())
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        })
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

    }

    /* Creating and storing the image to the device */
    fun getImageUri(inContext: Context, inImage: Bitmap): Uri {

        // Returned unchanged if the insert throws IllegalStateException.
        var path = ""

        try{
            val dir = Environment.getExternalStorageDirectory()
            if (dir != null){
                val file = File(dir, "DCIM/Camera")
                if (!file.exists()) {
                    file.mkdirs()
                }
            }

            // Integer division shrinks each side to a third; for example, 4000x3000 becomes
            // 1333x1000, about a ninth of the pixels.
            val sampledBitmap = Bitmap.createScaledBitmap(inImage, inImage.width/3, inImage.height/3, true)

            // insertImage stores the bitmap and returns its content URI as a string.
            path = MediaStore.Images.Media.insertImage(inContext.contentResolver, sampledBitmap, "Title", null)

        }catch (e: IllegalStateException){
            e.printStackTrace()
        }

        return Uri.parse(path)
    }

    /* Getting the image path */
    fun getPath(context: Context, uri: Uri): String {
        var result: String? = null
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        // Only the DATA column of the first row is read.
        val cursor: Cursor? = context.contentResolver.query(uri, projection, null, null, null)
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                val columnIndex = cursor.getColumnIndexOrThrow(projection[0])
                result = cursor.getString(columnIndex)
            }
            cursor.close()
        }

        // Falls back to the literal "Not found" when the cursor is null or has no rows.
        return result ?: "Not found"
    }

    override fun onResume() {
        super.onResume()

        // Preview runs only while resumed: it is stopped in onPause and released in onDestroy.
        camera.start()
    }

    override fun onPause() {
        super.onPause()

        camera.stop()
    }

    override fun onDestroy() {
        super.onDestroy()

        camera.destroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        try {
            // The fold starts at true and ANDs in each result; for example, [GRANTED, DENIED]
            // gives false, and an empty array gives true.
            val allGranted: Boolean = grantResults.fold(true) { allGranted, result ->
                allGranted && result == PackageManager.PERMISSION_GRANTED
            }
            if (allGranted) {
                // The guard avoids restarting a camera that onResume already started.
                if (!camera.isStarted) {
                    camera.start()
                }
            }
        }catch (e: StackOverflowError){
            e.printStackTrace()
        }
    }
}
