/*
 * Exercises the media screens: the gallery and video player opened from a profile's pager, saving
 * a chat image to the media store, the camera's photo and timed video results, and the about
 * screen's links. Screens opened by a tap are fetched with AppHarness.nextActivity. The camera and
 * gallery are built directly with Robolectric and given the extras they read.
 */
package io.veldetro.software.brilic

import android.app.Activity
import android.content.*
import android.media.MediaPlayer
import android.net.Uri
import android.os.*
import android.view.*
import android.widget.*
import androidx.viewpager.widget.ViewPager
import io.veldetro.software.brilic.AppHarness.idleUntil
import io.veldetro.software.brilic.models.Gallery
import io.veldetro.software.brilic.ui.*
import java.io.*
import java.net.*
import java.time.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class MediaTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = AppHarness.reset()


    /** Taps the page [index] of the profile's pager and creates the screen it opens. */
    private fun tapPage(v: View, index: Int): Activity {
        val pager = v.findViewById<ViewPager>(R.id.viewPager)
        // Without smooth scrolling the pager jumps straight to the page, with no animation to wait
        // out.
        pager.setCurrentItem(index, false)
        // The pager keeps neighbouring pages as children too, and the shown one is the child whose
        // left edge equals the scroll position; until layout places it the lambda gives null,
        // hence the wait.
        val page = { (0 until pager.childCount).map { pager.getChildAt(it) }.singleOrNull { it.left == pager.scrollX } }
        idleUntil { page() != null }
        page()!!.performClick()
        return AppHarness.nextActivity()!!
    }

    private fun camera(type: String) = Robolectric.buildActivity(CameraActivity::class.java, Intent().putExtra("CAMERA_TYPE", type)).setup().get()
        .apply { findViewById<View>(R.id.shotBtn).performClick() }

    // Advances the main looper's clock by the given seconds, running everything due in that span,
    // then reports whether the activity has begun finishing.
    private fun Activity.idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)).let { isFinishing }

    @Test
    fun profilePagesOpenTheGalleryAndThePlayerAndAChatImageIsSaved() {
        val store = AppHarness.mediaStore()
        val profile = AppHarness.profile(AppHarness.openMain(2, "token-ben"))
        val gallery = tapPage(profile, 1).findViewById<ViewPager>(R.id.viewPager)
        // Tapped page 1 opens the gallery at item 1 of 2: the gallery holds only the photos, while
        // the profile pager also has the video on page 2.
        assertEquals("at the tapped photo, without the video", 1 to 2, gallery.currentItem to gallery.adapter!!.count)

        val player = tapPage(profile, 2)
        val video = player.findViewById<ViewGroup>(R.id.player).getChildAt(0) as VideoView
        // The player's URI is fetched over HTTP and compared byte for byte with the file the stub
        // server serves.
        assertTrue(URL(shadowOf(video).videoURIString).readBytes().contentEquals(File("stubs/server/data/media/ben_video.mp4").readBytes()))
        // The prepared callback is fired by hand, and only after it should the spinner hide and
        // playback start.
        shadowOf(video).onPreparedListener.onPrepared(MediaPlayer())
        assertEquals(View.GONE to ShadowVideoView.START, player.findViewById<View>(R.id.progressBar).visibility to shadowOf(video).currentVideoState)

        // The fromMessage extra and a one-item gallery make the screen offer its download button.
        val fromChat = Intent(app, GalleryActivity::class.java).putExtra("fromMessage", "ok").putExtra("gallery", arrayListOf(Gallery(0, "ben_1.png")))
        val download = Robolectric.buildActivity(GalleryActivity::class.java, fromChat).setup().get().findViewById<TextView>(R.id.downloadBtn)
        download.performClick()
        // single() also proves that exactly one file was written to the fake media store.
        assertTrue(idleUntil { download.text == "Done" } && store.names.values.single()!!.startsWith("brilic_"))
    }

    @Test
    fun cameraReturnsAPhotoPathAndEndsAVideoAt15Seconds() {
        AppHarness.mediaStore()
        val photo = camera("picture")
        assertTrue(idleUntil { photo.isFinishing } && shadowOf(photo).resultCode == Activity.RESULT_OK)
        assertTrue(File(shadowOf(photo).resultIntent.getStringExtra("IMAGE_CAMERA")!!).length() > 0)

        val video = camera("video")
        // The recording runs 15 seconds in all: after 14 the screen is still open, and after one
        // more it is finishing.
        assertFalse(video.idleFor(14))
        assertTrue(video.idleFor(1))
        assertTrue(File(Uri.parse(shadowOf(video).resultIntent.getStringExtra("VIDEO")).path!!).exists())
    }

    @Test
    fun aboutShowsTheVersionAndOpensLinksAndMail() {
        val v = AppHarness.profile(AppHarness.openMain(1, "token-anna"))
        v.findViewById<View>(R.id.moreBtn).performClick()
        // Entry 1 of the more menu opens the about screen.
        v.findViewById<Spinner>(R.id.moreMenu).setSelection(1)
        val about = AppHarness.nextActivity()!!
        assertEquals("v. 1.8.7", about.findViewById<TextView>(R.id.versionLabel).text)
        val mail = about.findViewById<TextView>(R.id.emailBtn).text
        assertTrue(mail.contains("@"))
        // Each button must start an ACTION_VIEW intent for its address; the mail address is the
        // one shown on the button.
        for ((button, address) in mapOf(R.id.termsBtn to "https://legal.example/en/terms-of-use",
                R.id.privacyBtn to "https://legal.example/en/privacy-policy", R.id.emailBtn to "mailto:$mail")) {
            about.findViewById<View>(button).performClick()
            val opened = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to address, opened.action to opened.dataString)
        }
    }
}
