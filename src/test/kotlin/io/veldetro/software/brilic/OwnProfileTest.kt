/*
 * Tests the signed-in user's own profile and its edit screen against the stub server: the profile
 * view, changes to text, password, photos, video and info sheets, hiding the profile, deleting the
 * account, and unblocking. setUp opens the main activity for user 1. Each test opens the edit
 * screen either from the profile's edit button or by building it directly, then keeps it in edit.
 * Small helpers type into fields, tap views, pick dialog items and fetch adapter rows by position.
 * Results are checked both on screen and in the stub server's record for user 1.
 */
package io.veldetro.software.brilic

import android.Manifest.permission.*
import android.app.Activity
import android.app.DatePickerDialog
import android.content.*
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever.*
import android.net.Uri
import android.os.*
import android.provider.MediaStore
import android.view.*
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import io.veldetro.software.brilic.AppHarness.idleUntil
import io.veldetro.software.brilic.ui.*
import io.veldetro.software.brilic.ui.auth.LoginActivity
import io.veldetro.software.brilic.ui.chat.MessagingActivity
import io.veldetro.software.brilic.ui.main.MainActivity
import io.veldetro.software.brilic.ui.profile.*
import io.veldetro.software.brilic.utils.localize
import java.io.*
import java.net.*
import java.time.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class OwnProfileTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var main: MainActivity
    private lateinit var edit: EditProfileActivity

    @Before
    fun setUp() {
        AppHarness.reset()
        // Granted before the activity opens, so the camera and storage flows go on without a
        // permission request.
        shadowOf(app).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        main = AppHarness.openMain(1, "token-anna")
    }

    /**
     * Reads the stub server's live record for user 1, which is null once the account is deleted.
     */
    private fun anna() = StubServer.state().user(1)

    /** The edit screen once it has loaded the user. */
    private fun openEdit(e: Any = Robolectric.buildActivity(EditProfileActivity::class.java).setup().get()) {
        edit = e as EditProfileActivity
        idleUntil { edit.findViewById<View>(R.id.progressBar).visibility == View.GONE }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * With no id, v itself is clicked; otherwise its child with that id is.
     */
    private fun tap(v: View, id: Int = View.NO_ID) = (if (id == View.NO_ID) v else v.findViewById(id)).performClick().also { idleUntil { true } }

    private fun tap(id: Int) = tap(edit.window.decorView, id)

    private fun type(id: Int, s: String, a: Activity = edit) = a.findViewById<EditText>(id).setText(s)

    private fun sheet(tag: String) = edit.supportFragmentManager.findFragmentByTag(tag)!!.requireView()

    /**
     * Peeks at the class name of the next activity the app started without consuming it; null when
     * there is none.
     */
    private fun started() = shadowOf(app).peekNextStartedActivity()?.component?.className

    /**
     * Clicks row i of the latest AlertDialog's list, as if the user picked that option.
     */
    private fun chooseItem(i: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, i, 0L)

    private fun row(rv: RecyclerView, pos: Int): View {
        // scrolled again on each turn: the list may change under a scroll asked for before
        AppHarness.runUntil { rv.scrollToPosition(pos); rv.findViewHolderForAdapterPosition(pos) != null }
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    private fun media(pos: Int) = row(edit.findViewById(R.id.recyclerView), pos)

    /** The add slot, the gallery choice, and a photo picked: one of the device's media store unless told. */
    private fun addPhoto(photo: Uri? = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues())) {
        // The add slot is always the adapter's last row; the intent the screen starts is answered
        // with RESULT_OK and the photo URI.
        tap(media(edit.adapter.itemCount - 1), R.id.addImgBtn)
        chooseItem(0)
        shadowOf(edit).receiveResult(shadowOf(edit).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(photo))
    }

    private fun save() {
        tap(R.id.saveBtn)
        idleUntil { edit.isFinishing }
    }

    @Test
    fun profileShowsTheUserAndAGiftLeadsToItsSender() {
        val v = AppHarness.profile(main)
        // The expected age is worked out in whole years from the stored birthday, so the check
        // holds on any day it runs.
        assertEquals("Anna, ${Period.between(LocalDate.of(1994, 3, 12), LocalDate.now()).years}", v.text(R.id.profileNameSurname))
        assertEquals("Berlin, Germany, I speak English, German", v.text(R.id.profileDescription))
        // The balance of 500 and the three-page pager come from the stub data for user 1.
        assertEquals(listOf(anna().about, "500", 3), listOf(v.text(R.id.profileAboutMe), v.text(R.id.balanceLabel), v.findViewById<ViewPager>(R.id.viewPager).adapter!!.count))
        // Each round reopens the gift dialog from row 0 and presses a different button; each must
        // start its screen with a single extra equal to 2, the sender's id.
        for ((button, screen) in mapOf(R.id.chatBtn to MessagingActivity::class.java, R.id.userLayout to ProfileDetailActivity::class.java)) {
            tap(row(v.findViewById(R.id.recyclerView), 0))
            val dialog = ShadowDialog.getLatestDialog()
            assertEquals("Ben", dialog.findViewById<TextView>(R.id.userNameLabel).text)
            dialog.findViewById<View>(button).performClick()
            val next = shadowOf(app).nextStartedActivity
            assertEquals(screen.name to 2, next.component!!.className to next.extras!!.getInt(next.extras!!.keySet().single()))
        }
    }

    @Test
    fun editedAboutPhotoAndPasswordShowOnTheProfileAndSignIn() {
        AppHarness.mediaStore()
        val v = AppHarness.profile(main)
        tap(v, R.id.editProfileBtn)
        openEdit(AppHarness.nextActivity()!!)
        type(R.id.editProfileAboutMe, "Sailing now")
        type(R.id.editProfileOldPasswordInput, "anna1234")
        type(R.id.editProfileNewPasswordInput, "newpass1")
        addPhoto(Uri.parse("content://com.android.providers.media.documents/document/image%3A7")) // no file path to read
        save()
        // Checked on the server record: the new about text, the new password, and a gallery of 3
        // that includes the added photo.
        assertEquals(listOf("Sailing now", "newpass1", 3), listOf(anna().about, anna().password, anna().gallery.size))
        AppHarness.pull(v.findViewById(R.id.swipeRefresh))
        // After a pull the profile shows the new text, and the pager grows from 3 to 4 pages.
        assertTrue(idleUntil { v.text(R.id.profileAboutMe) == "Sailing now" && v.findViewById<ViewPager>(R.id.viewPager).adapter!!.count == 4 })

        // Signing in with the new password must reach the main activity, which proves the server
        // stored it.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        type(R.id.userNameInput, "anna@example.com", login)
        type(R.id.passwordInput, "newpass1", login)
        tap(login.window.decorView, R.id.signInBtn)
        assertTrue(idleUntil { started() == MainActivity::class.java.name })
    }

    @Test
    fun emailAndPasswordChangesNeedTheRightOldPassword() {
        openEdit()
        type(R.id.editProfileEmailInput, "anna2@example.com")
        type(R.id.editProfileNewPasswordInput, "newpass1")
        // No old password is given, so both the email change and the password change are refused,
        // each with its own toast.
        save()
        assertTrue(ShadowToast.showedToast("old_password_required_email".localize()) && ShadowToast.showedToast("old_password_required_password".localize()))
        // A fresh edit screen is opened and replaces the first one in edit.
        openEdit()
        type(R.id.editProfileNewPasswordInput, "newpass1")
        type(R.id.editProfileOldPasswordInput, "wrong")
        tap(R.id.saveBtn)
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "wrong_old_password".localize() } && !edit.isFinishing)
        // The server still holds the old email and password after both attempts.
        assertEquals(listOf("anna@example.com", "anna1234"), listOf(anna().email, anna().password))
    }

    @Test
    fun tenPhotosAtMostAndADeletedOneFreesItsSlot() {
        AppHarness.mediaStore()
        openEdit()
        // The screen starts with the avatar, two photos and the add slot; seven more photos fill
        // all ten rows, with the last photo taking the add slot's place.
        repeat(7) { addPhoto() }
        assertEquals("avatar and 9 photos, no add slot", 10, edit.adapter.itemCount)
        assertEquals(View.GONE, media(9).findViewById<View>(R.id.addImgBtn).visibility)
        save()
        openEdit()
        // Deleting the photo in row 1 and confirming leaves 8 on the server and brings the add
        // button back in row 9.
        tap(media(1), R.id.deleteBtn)
        AppHarness.pressDialog()
        assertTrue(idleUntil { anna().gallery.size == 8 })
        assertEquals(View.VISIBLE, media(9).findViewById<View>(R.id.addImgBtn).visibility)
    }

    @Test
    fun recordedVideoIsTrimmedUploadedWithItsThumbnailAndDeleted() {
        openEdit()
        // Item 1 of the chooser records a video; its camera intent is replayed into a real
        // CameraActivity.
        tap(R.id.editProfileAddVideo)
        chooseItem(1)
        val rec = shadowOf(edit).nextStartedActivityForResult.intent
        val camera = Robolectric.buildActivity(CameraActivity::class.java, rec).setup().get()
        // The first tap starts recording and the second stops it, which finishes the camera with
        // the video's path as its result.
        repeat(2) { tap(camera.window.decorView, R.id.shotBtn) }
        val video = Uri.parse(shadowOf(camera).resultIntent.getStringExtra("VIDEO")).path!!
        // The device's decoder: size, length and middle frame of the recorded file.
        for ((key, value) in mapOf(METADATA_KEY_VIDEO_WIDTH to "320", METADATA_KEY_VIDEO_HEIGHT to "240", METADATA_KEY_DURATION to "2000"))
            ShadowMediaMetadataRetriever.addMetadata(video, key, value)
        // 1,000,000 microseconds is one second, half of the 2000 ms length registered above.
        ShadowMediaMetadataRetriever.addFrame(video, 1000000L, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888))
        // The camera's result is handed back to the edit screen, which then opens the trimmer.
        shadowOf(edit).receiveResult(rec, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
        val buttons = (AppHarness.nextActivity()!!.findViewById<ViewGroup>(R.id.timeline)).getChildAt(2) as ViewGroup
        tap(buttons.getChildAt(1)) // the trimmer's Save
        // The row count grows from 4 to 5 once the trimmed video is in the list.
        assertTrue(idleUntil { edit.adapter.itemCount == 5 })
        save()
        // The server keeps a thumbnail and serves back exactly the recorded bytes.
        assertTrue(anna().videoThumb != null && URL("http://127.0.0.1:${StubServer.REST_PORT}/api/apps/user/video?owner=1").readBytes().contentEquals(File(video).readBytes()))

        openEdit()
        // Row 3 is the video, coming after the avatar and the two photos and before the add slot.
        tap(media(3), R.id.deleteBtn)
        AppHarness.pressDialog()
        assertTrue(idleUntil { anna().video == null && edit.adapter.itemCount == 4 })
    }

    @Test
    fun basicInfoLocationAndLookingForSheetsSave() {
        openEdit()
        tap(R.id.editProfileBasicInfo)
        var sheet = sheet("BasicInfoFragment")
        sheet.findViewById<EditText>(R.id.nameInput).setText("Annie")
        tap(sheet, R.id.birthDayText)
        // The picker stops at 18 years back: a later date is held there.
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // The date 18 years back from today is the picker's maximum, so a date picked 10 years
        // back is held at it.
        val adult = LocalDate.now().minusYears(18)
        assertEquals(adult, Instant.ofEpochMilli(picker.datePicker.maxDate).atZone(ZoneId.systemDefault()).toLocalDate())
        picker.updateDate(LocalDate.now().year - 10, 0, 1)
        AppHarness.pressDialog()
        tap(sheet, R.id.saveBtn)
        // The label shows the new name with the held age of 18, and the server stores the held
        // date.
        assertTrue(idleUntil { edit.window.decorView.text(R.id.editProfileBasicInfoText).startsWith("Annie, 18") })
        assertEquals(adult.toString(), anna().birthday)

        tap(R.id.editProfileLocalize)
        sheet = sheet("LocalizationFragment")
        tap(sheet, R.id.localizationMyLocation)
        val places = AppHarness.nextActivity()!!
        // Typing part of a city name filters the places list, and row 0 is picked.
        places.findViewById<EditText>(R.id.enterCountryInput).setText("Hamb")
        tap(row(places.findViewById(R.id.recyclerView), 0))
        tap(sheet, R.id.localizationSpoken)
        val languages = AppHarness.nextActivity()!!
        // Row 2 adds a third language; tapping the toolbar's single ImageButton then leaves the
        // list and returns the choice to the sheet.
        tap(row(languages.findViewById(R.id.recyclerView), 2))
        val toolbar = languages.findViewById<ViewGroup>(R.id.toolBar)
        tap((0 until toolbar.childCount).map { toolbar.getChildAt(it) }.single { it is ImageButton })
        assertEquals("English, German, French", sheet.text(R.id.localizationSpokenText))
        tap(sheet, R.id.saveBtn)
        // The server gets the place id and the language ids 1, 2 and 3.
        assertTrue(idleUntil { anna().placeId == "region-hamburg" && anna().languages == listOf(1, 2, 3) })

        tap(R.id.editProfileLookingForBtn)
        sheet = sheet("InterestsFragment")
        tap(sheet, R.id.wantMale)
        tap(sheet, R.id.saveBtn)
        // The server value is male, and the screen's label reads Male.
        assertTrue(idleUntil { anna().wantToFind == "male" && edit.window.decorView.text(R.id.wantToFindLabel) == "Male" })
    }

    @Test
    fun editScreenLeftWhileLocationSavesLeavesNoAnswerBehind() {
        val screen = Robolectric.buildActivity(EditProfileActivity::class.java).setup()
        openEdit(screen.get())
        tap(R.id.editProfileLocalize)
        // The sheet found by this tag is cast to LocalizationActivity, the class it is built from.
        val sheet = edit.supportFragmentManager.findFragmentByTag("LocalizationFragment") as LocalizationActivity
        // An error no one takes is a crash on a device; here the handler keeps it.
        val errors = mutableListOf<Throwable>()
        val before = io.reactivex.plugins.RxJavaPlugins.getErrorHandler()
        // Errors that RxJava cannot deliver go to this handler; the earlier handler is restored in
        // finally so later tests keep it.
        io.reactivex.plugins.RxJavaPlugins.setErrorHandler { errors.add(it) }
        try {
            sheet.requireView().findViewById<View>(R.id.saveBtn).performClick()
            // The screen is torn down while the save is still in flight, so the answer arrives
            // with no screen to take it.
            screen.pause().stop().destroy()
            // Waits up to 3000 for an error, and the test passes only if none came.
            idleUntil(3000) { errors.isNotEmpty() }
        } finally {
            io.reactivex.plugins.RxJavaPlugins.setErrorHandler(before)
        }
        assertEquals(listOf<Throwable>(), errors)
    }

    @Test
    fun hiddenProfileLeavesOthersFeedAndDeletedAccountSignsOut() {
        // Fetches the profiles feed from the stub server's REST port with user 2's token, as that
        // user's client would see it.
        fun bensFeed() = URL("http://127.0.0.1:${StubServer.REST_PORT}/api/apps/profiles").openConnection()
            .apply { setRequestProperty("Authorization", "Token token-ben") }.getInputStream().reader().readText()
        assertTrue(bensFeed().contains("\"Anna\""))
        openEdit()
        tap(R.id.hideProfileBtn)
        assertTrue(idleUntil { anna().hidden } && !bensFeed().contains("\"Anna\""))
        // The account's delete row follows the blocked users' row (the photos' delete buttons share its id).
        val block = edit.findViewById<View>(R.id.blockBtn)
        tap((block.parent as ViewGroup).run { getChildAt(indexOfChild(block) + 1) })
        AppHarness.pressDialog()
        assertTrue(idleUntil { started() == LoginActivity::class.java.name })
        assertEquals(null, anna())
    }

    @Test
    fun swipedBlockedUserIsUnblockedOnConfirm() {
        openEdit()
        tap(R.id.blockBtn)
        val rv = AppHarness.nextActivity()!!.findViewById<RecyclerView>(R.id.blockedRecycler)
        // The swipe runs along the vertical middle of the first row.
        val y = row(rv, 0).let { it.top + it.height / 2f }
        for ((i, x) in listOf(0.9f, 0.8f, 0.5f, 0.1f, 0.05f).withIndex())
            // Action 0 is down, 1 is up and 2 is move: a press at 90% of the width, moves to 80%,
            // 50% and 10%, and a release at 5%, each 10 ms apart, make a swipe to the left.
            rv.dispatchTouchEvent(MotionEvent.obtain(0, i * 10L, if (i == 0) 0 else if (i == 4) 1 else 2, rv.width * x, y, 0))
        // One second of clock lets the swipe settle before the confirm dialog is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        AppHarness.pressDialog()
        // No block by user 1 is left on the server, and the list is empty.
        assertTrue(idleUntil { StubServer.state().blocks.none { it.from == 1 } } && rv.adapter!!.itemCount == 0)
    }
}
