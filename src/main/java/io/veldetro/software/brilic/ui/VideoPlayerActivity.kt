/*
 * Streams one user's video from the server in a full-screen portrait player. The owner id comes as
 * an Int extra under ownerKey, and the activity finishes at once if that key is absent. Player
 * callbacks drive the progress bar, which shows while preparing and hides once prepared. The other
 * callbacks do nothing.
 */
package io.veldetro.software.brilic.ui

import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.MediaController
import com.halilibo.bvpkotlin.BetterVideoPlayer
import com.halilibo.bvpkotlin.VideoCallback
import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.utils.ParentActivity
import io.veldetro.software.brilic.utils.setFullScreen
import kotlinx.android.synthetic.main.activity_video_player.*

class VideoPlayerActivity : ParentActivity(), VideoCallback {


    private var controller: MediaController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setFullScreen(this, 1)
        setContentView(R.layout.activity_video_player)


        // Callers must supply some extras, since the !! throws when there are none; this check
        // only covers extras that lack the key.
        if (!intent.extras!!.containsKey(ownerKey)){
            finish()
            return
        }


        closeBtn.setOnClickListener {
            finish()
        }

        val owner = intent.extras!!.getInt(ownerKey)

        player.setCallback(this)
        // server_url is joined directly to the path, so it must end with a slash; for example,
        // owner 42 requests "<server_url>api/apps/user/video?owner=42".
        player.setSource(Uri.parse(getString(R.string.server_url) + "api/apps/user/video?owner=$owner"))
    }

    override fun onBuffering(percent: Int) {

    }

    override fun onPreparing(player: BetterVideoPlayer) {
        progressBar.visibility = View.VISIBLE
    }

    override fun onPrepared(player: BetterVideoPlayer) {
        progressBar.visibility = View.GONE
    }

    override fun onToggleControls(player: BetterVideoPlayer, isShowing: Boolean) {

    }

    override fun onPaused(player: BetterVideoPlayer) {

    }

    override fun onCompletion(player: BetterVideoPlayer) {

    }

    override fun onStarted(player: BetterVideoPlayer) {

    }

    override fun onError(player: BetterVideoPlayer, e: Exception) {

    }

    companion object {
        /**
         * The extra name callers use to pass the owner id, read back with getInt.
         */
        const val ownerKey = "io.veldetro.software.brilic.ui.VIDEO_OWNER_ID"
    }

}
