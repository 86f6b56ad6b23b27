/*
 * Shows the signed-in user's own profile and its account menu. onResume first paints the cached
 * BrilicApplication.user through displayUserData, then refreshUserData fetches fresh details and
 * paints them again, writing them back into that shared cache. The gallery pager and the
 * horizontal gifts list are fed by adapters that call back into this fragment on taps. A hidden
 * spinner works as the "more" menu and leads to the about screen, logout or tickets. logoutUser
 * tears down social sign-ins, the socket service and the server session before
 * deleteTokenAndStartAuth sends the user to login.
 */
package io.veldetro.software.brilic.ui.profile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager

import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.adapter.ProfileGiftsAdapter
import io.veldetro.software.brilic.adapter.UsersGalleryAdapter
import io.veldetro.software.brilic.models.FullUserDetail
import io.veldetro.software.brilic.models.Gallery
import io.veldetro.software.brilic.models.GiftData
import io.veldetro.software.brilic.ui.AboutActivity
import io.veldetro.software.brilic.ui.CreditPacksActivity
import io.veldetro.software.brilic.ui.GalleryActivity
import io.veldetro.software.brilic.ui.SubscriptionActivity
import io.veldetro.software.brilic.ui.VideoPlayerActivity
import io.veldetro.software.brilic.ui.auth.LoginActivity
import io.veldetro.software.brilic.ui.chat.MessagingActivity
import io.veldetro.software.brilic.ui.main.MainActivity
import io.veldetro.software.brilic.ui.widget.localization.LocalizedButton
import io.veldetro.software.brilic.ui.widget.localization.LocalizedTextView
import io.veldetro.software.brilic.utils.BrilicApplication
import io.veldetro.software.brilic.utils.ParentFragment
import io.veldetro.software.brilic.utils.format
import io.veldetro.software.brilic.utils.getCurrentAge
import io.veldetro.software.brilic.utils.getPushToken
import io.veldetro.software.brilic.utils.handleHTTPError
import io.veldetro.software.brilic.utils.displaySize
import io.veldetro.software.brilic.utils.localize
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Locale

import retrofit2.HttpException

class ProfileFragment : ParentFragment(), UsersGalleryAdapter.GalleryDelegate, ProfileGiftsAdapter.ProfileGiftsDelegate {

    private lateinit var galleryAdapter: UsersGalleryAdapter
    private lateinit var giftsAdapter: ProfileGiftsAdapter
    // Set when the user opens the menu, so programmatic selections are ignored
    var isSpinnerFromUser = false
    private val dateFormat = SimpleDateFormat("yyyy", Locale.getDefault())

    companion object {

        // Returns a fresh instance with an empty arguments bundle, so no parameters are passed in.
        fun newInstance(): ProfileFragment {
            val args = Bundle()
            val fragment = ProfileFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * An empty title is returned for this screen.
     */
    override fun getFragmentTitle(): String {
        return ""

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // The pager's height is set from the first value of the pair that displaySize returns,
        // converted to Int.
        val pagerLayoutParams = requireView().findViewById<RelativeLayout>(R.id.pagerLayout).layoutParams
        pagerLayoutParams.height = displaySize(requireActivity()).first.toInt()
        requireView().findViewById<RelativeLayout>(R.id.pagerLayout).layoutParams = pagerLayoutParams

        galleryAdapter = UsersGalleryAdapter(requireActivity())
        galleryAdapter.delegate = this
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = galleryAdapter

        requireView().findViewById<FrameLayout>(R.id.editProfileBtn).setOnClickListener {
            requireActivity().startActivity(Intent(requireActivity(),EditProfileActivity::class.java))
        }
        giftsAdapter = ProfileGiftsAdapter(requireActivity())
        giftsAdapter.delegate = this
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = giftsAdapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(requireActivity(), RecyclerView.HORIZONTAL, false)
        // Pull-to-refresh reloads the user from the server.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener { refreshUserData() }
        requireView().findViewById<LinearLayout>(R.id.creditsHolder).setOnClickListener {
            requireActivity().startActivity(Intent(requireActivity(), CreditPacksActivity::class.java))
        }


        requireView().findViewById<LocalizedButton>(R.id.manageSubsBtn).setOnClickListener{
            requireActivity().startActivity(Intent(requireActivity(), SubscriptionActivity::class.java))
        }
        // The blank entry at position 0 is the spinner's resting selection, so every real choice
        // starts at 1. The order of this list must match the position branches in onItemSelected.
        val arrayAdapter = ArrayAdapter(requireActivity(), android.R.layout.simple_list_item_1, arrayListOf("", localize("about_app"), localize("log_out"), localize("tickets")))
        requireView().findViewById<Spinner>(R.id.moreMenu).adapter = arrayAdapter
        requireView().findViewById<Spinner>(R.id.moreMenu).setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

            // Spinners can fire this without user input, on first layout and again after
            // setSelection. Only a pick made while the flag is true is acted on. For example,
            // choosing log_out gives position 2 with the flag true and opens the confirm dialog.
            // The flag is then cleared, and setSelection(0) resets the menu so the same item can
            // be picked again. Any callback that reset triggers arrives with the flag false and is
            // ignored.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (isSpinnerFromUser) {
                    when (position) {
                        1 -> {
                            requireActivity().startActivity(Intent(requireActivity(), AboutActivity::class.java))
                        }
                        2 -> {
                            android.app.AlertDialog.Builder(requireActivity())
                                    .setTitle(localize("log_out"))
                                    .setMessage(localize("log_out_confirm"))
                                    .setPositiveButton(localize("log_out"), DialogInterface.OnClickListener { di, i ->
                                        logoutUser()
                                        di.dismiss()
                                    })
                                    .setNegativeButton(localize("cancel"), null)
                                    .create().show()

                        }
                        3->{
                            requireActivity().startActivity((Intent(requireActivity(),TicketsActivity::class.java)))
                        }
                    }
                }

                isSpinnerFromUser = false
                requireView().findViewById<Spinner>(R.id.moreMenu).setSelection(0)
            }
        })
        // The visible button raises the flag before opening the hidden spinner's dropdown. The
        // next selection is therefore treated as a real user pick.
        requireView().findViewById<ImageButton>(R.id.moreBtn).setOnClickListener {
            isSpinnerFromUser = true
            requireView().findViewById<Spinner>(R.id.moreMenu).performClick()
        }
    }

    /**
     * With no argument it renders the cached user. The fetched user is stored back into
     * BrilicApplication.user, so other code reading it sees the server copy.
     */
    private fun displayUserData(user: FullUserDetail = BrilicApplication.user) {
        BrilicApplication.user = user

        // Shows "name, age", with "-" when there is no birthday.
        requireView().findViewById<TextView>(R.id.profileNameSurname).text = "${user.name}, ${user.birthday?.getCurrentAge() ?: "-"}"

        // The language names are joined with ", ". An empty list leaves the description as the
        // location alone.
        val spokenLanguages = user.spokenLanguage.joinToString(prefix = "", postfix = "", truncated = "...", separator = ", ", transform = { it.name })
        var location = ""
        user.city?.let {
            location = "${it.name}, "
        }
        // The country must be set, or the !! throws. A city named "Lyon" in a country "France"
        // gives "Lyon, France". With no city the result is just "France".
        location += user.country!!.commonName
        if (spokenLanguages.isNotEmpty()) {
            requireView().findViewById<TextView>(R.id.profileDescription).text = String.format(localize("s_i_speak_s"), location, spokenLanguages)

        } else {
            requireView().findViewById<TextView>(R.id.profileDescription).text = location
        }




        if (!user.about.isNullOrEmpty() ) {
            requireView().findViewById<TextView>(R.id.profileAboutMe).text = user.about
        } else {
            requireView().findViewById<TextView>(R.id.profileAboutMe).text = String.format(localize("empty_about_me"))
        }

        // The page order is the avatar or a placeholder first, then the user's gallery, then the
        // video last if one exists. didTapOnImage relies on the video being the last item.
        val pictures = arrayListOf<Gallery>()
        if (user.avatar != null) {
            pictures.add(0, Gallery(0, user.avatar!!))
        } else {
            // Any gender value other than "male", including null, gets the women placeholder.
            val placeholder = if (user.gender == "male") {
                R.drawable.ic_men_placeholder
            } else {
                R.drawable.ic_women_placeholder
            }
            val gallery = Gallery(0, null)
            gallery.imagePlaceHolder = placeholder
            pictures.add(gallery)
        }

        pictures.addAll(user.gallery)
        if (user.videoFile != null) {
            // When a video file exists, the thumbnail must also be non-null for the !!.
            val videoGalleryModel = Gallery(0, user.videoThumb!!)
            videoGalleryModel.type = Gallery.Type.VIDEO
            videoGalleryModel.videoPath = user.videoFile
            pictures.add(videoGalleryModel)
        }

        galleryAdapter.refreshImages(pictures)
        // Setting the adapter again makes the ViewPager rebuild its pages from the refreshed list.
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = galleryAdapter
        giftsAdapter.refreshList(user.gifts)
        // The empty-gifts label is shown only when the adapter holds no items after the refresh.
        if (giftsAdapter.itemCount <= 0) {
            requireView().findViewById<LocalizedTextView>(R.id.noGiftsLabel).visibility = View.VISIBLE
        } else {
            requireView().findViewById<LocalizedTextView>(R.id.noGiftsLabel).visibility = View.GONE
        }
        requireView().findViewById<TextView>(R.id.balanceLabel).text = user.balance.toString()
    }

    /**
     * The request runs on the IO scheduler and its results are handled on the main thread. If the
     * fragment is no longer visible when the user arrives, nothing is rendered and the refresh
     * indicator is left as it was.
     */
    private fun refreshUserData() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true
        BrilicApplication.apiInterface()
                .getCurrentUserDetails()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ user ->
                    if (!isVisible) {
                        return@subscribe
                    }

                    displayUserData(user)
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
                }, {
                    // An HTTP error goes to handleHTTPError, and if that throws, its message is
                    // shown in a toast instead. Any other error shows its own message. Nothing
                    // touches the view while the fragment is hidden.
                    it.printStackTrace()
                    if (isVisible) {
                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
                        if (it is HttpException) {
                            try {
                                handleHTTPError(activity ?: return@subscribe, it)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                Toast.makeText(requireActivity(), e.localizedMessage, Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            Toast.makeText(requireActivity(), it.localizedMessage, Toast.LENGTH_SHORT).show()
                        }
                    }
                })
    }


    /**
     * The receiver is registered here and removed in onPause, so broadcasts are only handled while
     * the fragment is resumed. The cached data is drawn before the network call, so the screen
     * does not sit empty while it loads.
     */
    override fun onResume() {
        super.onResume()
        val filter = IntentFilter().apply {
            addAction("io.veldetro.software.brilic.utils.ACTION_MESSAGE")
            addAction("io.veldetro.software.brilic.utils.ACTION_CREDITS_RECEIVED")
        }
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(broadcastReceiver, filter);
        displayUserData()
        refreshUserData()
    }

    /**
     * A message broadcast starts the pulse animation on the host, which assumes the host is a
     * MainActivity, or the cast throws. A credits broadcast reloads the user so the balance
     * updates.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "io.veldetro.software.brilic.utils.ACTION_MESSAGE" -> {
                    (activity as MainActivity).startPulseAnimation()
                }
                "io.veldetro.software.brilic.utils.ACTION_CREDITS_RECEIVED" -> refreshUserData()
            }
        }
    }

    /**
     * By this point onPause has usually unregistered the receiver already. LocalBroadcastManager
     * simply returns when asked to remove a receiver it does not hold.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(broadcastReceiver)
    }

    /**
     * The images are copied from the gallery adapter. When a video exists, the last entry (the
     * video) is dropped. For example, avatar plus 2 photos plus a video is 4 pages but only 3
     * gallery items, and the tapped index is passed unchanged.
     */
    override fun didTapOnImage(atIndex: Int) {
        val intent = Intent(requireActivity(), GalleryActivity::class.java)
        intent.putExtra("index", atIndex)
        val gallery = arrayListOf<Gallery>()
        gallery.addAll(galleryAdapter.images)
        // The video item is not shown in the image gallery
        if (BrilicApplication.user.videoFile != null) {
            gallery.removeAt(gallery.size - 1)
        }
        intent.putExtra("gallery", ArrayList(gallery))
        startActivity(intent)
    }

    /**
     * Only the owner id is passed to the player, taken from BrilicApplication.instance.userIdd.
     */
    override fun didTapOnVideo(atIndex: Int) {
        startActivity(Intent(requireActivity(), VideoPlayerActivity::class.java).apply {
            putExtra("io.veldetro.software.brilic.ui.VIDEO_OWNER_ID", BrilicApplication.instance.userIdd)
        })
    }

   /**
    * A disconnect broadcast goes out first. The rest of the sign-out runs 300 ms later on a
    * Handler, which is bound to the looper of the thread that creates it. That deferred step signs
    * out of Facebook and Google, stops the socket service and then calls the logout endpoint with
    * the stored push token. allDevices stays false for the only caller shown.
    */
   private  fun logoutUser(allDevices: Boolean = false) {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true
        LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(Intent("io.veldetro.software.brilic.utils.ACTION_DISCONNECT"))
        android.os.Handler().postDelayed({
            LoginManager.getInstance().logOut()
            GoogleSignIn.getClient(requireActivity(), BrilicApplication.googleOptions).signOut()
            requireActivity().stopService(BrilicApplication.socketIntent)
            BrilicApplication.apiInterface()
                    .logoutUser(getPushToken(BrilicApplication.preferences), allDevices)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // Success and failure both end in deleteTokenAndStartAuth, so the local
                        // logout completes even if the server call fails.
                        it.close()
                        deleteTokenAndStartAuth()
                    }, {
                        it.printStackTrace()
                        deleteTokenAndStartAuth()
                    })
        }, 300)
    }

    /**
     * The logged-in flag and the stored token are cleared. The shared user is replaced with an
     * empty FullUserDetail before login opens. Finishing the host activity then removes this
     * screen from the back stack.
     */
    internal fun deleteTokenAndStartAuth() {
        BrilicApplication.instance.setUserLoggedIn(false)
        BrilicApplication.instance.deleteUserToken()
        BrilicApplication.user = FullUserDetail()
        requireActivity().startActivity(Intent(requireActivity(), LoginActivity::class.java))
        requireActivity().finish()
    }

    /**
     * Unregistering here pairs with the registration in onResume.
     */
    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(broadcastReceiver);
    }

    override fun didTapOnProfileGift(giftData: GiftData, position: Int) {
        showGiftDetails(giftData)
    }


    /**
     * Builds a custom dialog describing a received gift, with the sender's name, the gift's
     * creation date and the sender's online state. Images load from the server_url string plus
     * "media/" plus the stored path. The chat button and the sender row each dismiss the dialog
     * before opening their screen, and both pass the sender's id.
     */
    private fun showGiftDetails(giftData: GiftData) {
        val v = layoutInflater.inflate(R.layout.alert_gift, null)
        val chatBtn = v.findViewById<ImageButton>(R.id.chatBtn)
        val closeBtn = v.findViewById<ImageButton>(R.id.closeBtn)
        val userNameLabel = v.findViewById<TextView>(R.id.userNameLabel)
        val dateLabel = v.findViewById<TextView>(R.id.dateLabel)
        val statusView = v.findViewById<View>(R.id.statusView)
        val userAvatar = v.findViewById<CircleImageView>(R.id.userAvatar)
        val giftImageView = v.findViewById<ImageView>(R.id.giftImage)
        val userLayout = v.findViewById<LinearLayout>(R.id.userLayout)


        userNameLabel.text = giftData.user.name
        dateLabel.text = giftData.created.format()
        statusView.isSelected = giftData.user.isOnline

        Picasso.with(requireActivity()).load(getString(R.string.server_url) + "media/${giftData.user.avatarThumb}")
                .into(userAvatar)
        Picasso.with(requireActivity()).load(getString(R.string.server_url) + "media/${giftData.gift.imageUrl}")
                .into(giftImageView)
        val dialog = AlertDialog.Builder(requireActivity())
                .setView(v)
                .create()
        // The window background is cleared so only the inflated layout's own background shows.
        dialog.window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
        chatBtn.setOnClickListener {
            dialog.dismiss()
            requireActivity().startActivity(Intent(requireActivity(), MessagingActivity::class.java).apply {
                putExtra("io.veldetro.software.brilic.ui.chat.CHAT_ID", giftData.user.id)
            })
        }
        userLayout.setOnClickListener {
            dialog.dismiss()
            requireActivity().startActivity(Intent(requireActivity(), ProfileDetailActivity::class.java).apply {
                putExtra("io.veldetro.software.brilic.ui.profile.USER_ID", giftData.user.id)
            })
        }
        closeBtn.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }
}
