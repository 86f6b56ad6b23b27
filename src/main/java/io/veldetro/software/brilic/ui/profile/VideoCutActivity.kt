/*
 * Trims the video whose location arrives in the "path" extra, with the trimmer capped at a maximum
 * duration of 15. When trimming finishes, the new file's path is sent as a local "video_cut_apply"
 * broadcast under "video_path" and the screen closes. Cancelling just closes it. No activity
 * result is set, so a caller has to listen for that broadcast.
 */
package io.veldetro.software.brilic.ui.profile

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.utils.ParentActivity
import life.knowledge4.videotrimmer.K4LVideoTrimmer
import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener

class VideoCutActivity : ParentActivity(), OnTrimVideoListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cut_video)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        val extras = intent.extras
        val path = extras?.getString("path")

        findViewById<K4LVideoTrimmer>(R.id.timeline).setVideoURI(Uri.parse(path))
        findViewById<K4LVideoTrimmer>(R.id.timeline).setOnTrimVideoListener(this)
        findViewById<K4LVideoTrimmer>(R.id.timeline).setMaxDuration(15)

    }

    override fun getResult(uri: Uri?) {
        val intent = Intent("video_cut_apply")
        intent.putExtra("video_path", uri!!.path)
        // A local broadcast is delivered only inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        finish()
    }

    override fun cancelAction() {
        finish()
    }
}
