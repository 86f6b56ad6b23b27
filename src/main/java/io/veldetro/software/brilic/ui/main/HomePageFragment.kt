/*
 * Shows the home screen's user lists: a horizontal row of top users and a two-column discover grid
 * that loads page by page. It also offers a region search that replaces the grid with results for
 * one place. Each API call runs on the IO scheduler and its result lands on the main thread, where
 * it refills an adapter and clears the spinners. While selectedPlaceId holds a place,
 * pull-to-refresh and scrolling call appSearch instead of getHomeUsers. Local broadcasts can reset
 * the paging, reload the top row, or update one user's online flag in place. Tapping your own
 * top-row card can start a purchase chain: billing connection, SKU query, billing flow,
 * acknowledgement, then a server call.
 */
package io.veldetro.software.brilic.ui.main

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Point
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.core.widget.NestedScrollView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.appodeal.ads.Appodeal
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.TypeFilter
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.adapter.GooglePlacesAdapter
import io.veldetro.software.brilic.adapter.HomeDiscoverAdapter
import io.veldetro.software.brilic.adapter.HomeTopUserAdapter
import io.veldetro.software.brilic.models.FullUserDetail
import io.veldetro.software.brilic.models.User
import io.veldetro.software.brilic.ui.profile.ProfileDetailActivity
import io.veldetro.software.brilic.utils.BrilicApplication
import io.veldetro.software.brilic.utils.GridSpacingItemDecoration
import io.veldetro.software.brilic.utils.ParentFragment
import io.veldetro.software.brilic.utils.acnkowledgeBrilicPurchase
import io.veldetro.software.brilic.utils.displaySize
import io.veldetro.software.brilic.utils.handleHTTPError
import io.veldetro.software.brilic.utils.hideKeyboard
import io.veldetro.software.brilic.utils.localize
import io.veldetro.software.brilic.utils.showAlert
import io.veldetro.software.brilic.utils.toPx
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_find.*
import retrofit2.HttpException

/**
 * Implements every listener itself, so the adapters, the search field and the billing client all
 * call back into this one instance. Most paths use activity!!, so the fragment must still be
 * attached when they run.
 */
class HomePageFragment : ParentFragment(), GooglePlacesAdapter.OnItemClickListener, TextWatcher,
    HomeTopUserAdapter.OnItemClickListener, HomeDiscoverAdapter.OnItemClickListener,
    PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Lists the Places autocomplete predictions in findRecycler. Tapping a row comes back through
     * onCountryClicked.
     */
    lateinit var adapter: GooglePlacesAdapter
    /**
     * Built in onViewCreated. It connects only when the user confirms the top-user alert in
     * didTapOnCurrentUser.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Kept as a field so the current decoration can be removed before a replacement is added.
     * Without that, the spacing of both decorations would stack.
     */
    lateinit var decorator: GridSpacingItemDecoration
    private lateinit var discoverAdapter: HomeDiscoverAdapter
    /**
     * Becomes true when a feed page comes back empty, and stops the scroll listener from asking
     * for more pages.
     */
    private var gotAllData = false
    private lateinit var gridLayoutManager: GridLayoutManager
    /**
     * True while the grid uses the search layout. appSearch sets it and getHomeUsers restores the
     * feed layout and clears it, so each switch happens once per change of mode.
     */
    var isAdapterChanged = false
    /**
     * True while the grid shows search results. onProfileClick then sends no USER_OFFSET, because
     * allUsers holds only feed users.
     */
    var isFromFind = false
    private var isSearchEnabled = false
    /**
     * A non-empty value routes pull-to-refresh and scroll loading to appSearch. Clearing the text,
     * applying a filter or a filter broadcast sets it back to null.
     */
    private var selectedPlaceId: String? = null
    private lateinit var topUserAdapter: HomeTopUserAdapter
    /**
     * Reused buffer for predictions: it is cleared and refilled on each successful autocomplete
     * response.
     */
    private var result = ArrayList<AutocompletePrediction>()
    /**
     * Set to displaySize(...).second on view creation and on each first page, and doubled each
     * time the scroll listener starts a page load.
     */
    private var treshold = 400
    /**
     * Current 1-based feed page. A scroll to the bottom raises it, a failed later page lowers it
     * again, and refresh paths reset it to 1.
     */
    private var page = 1
    /**
     * One subscription product id, used for the SKU query, for matching the purchase and for the
     * server call.
     */
    private val topUserSku = "top_user_week"
    /**
     * Feed users in load order, without ad placeholders. A user's index here is sent to the
     * profile screen as USER_OFFSET.
     */
    private var allUsers: ArrayList<User> = ArrayList()
    private val backClickListener = View.OnClickListener {
        collapseSearch()
    }
    /**
     * Registered in onViewCreated and unregistered in onDestroyView, so it only acts while the
     * view exists.
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            when (intent.action) {
                "search_filter_apply" -> {
                    // Applying a search filter drops any region search and restarts the feed at
                    // page 1, then reloads both lists.
                    page = 1
                    gotAllData = false
                    selectedPlaceId = null
                    refreshData()
                }
                "io.veldetro.software.brilic.utils.ACTION_TOP_END" -> {
                    // The top row is reloaded in full on this action, always from page 1.
                    getTopUsers()
                }
                "io.veldetro.software.brilic.utils.ACTION_JOINED", "io.veldetro.software.brilic.utils.ACTION_LEFT" -> {
                    val user = intent.extras?.getParcelable<User>("io.veldetro.software.brilic.utils.KEY_USER")
                    // The current user's own presence changes are ignored. Only rows already on
                    // screen are updated; nothing is added or removed.
                    if (user != null && user.id != BrilicApplication.user.id) {
                        // The it != null check is needed because the discover list holds null ad
                        // placeholders.
                        val userData = discoverAdapter.users.firstOrNull {
                            it != null && it.id == user.id
                        }
                        userData?.let {
                            userData.isOnline = user.isOnline
                            // Only the changed row is redrawn, at the index it currently has in
                            // the adapter.
                            discoverAdapter.notifyItemChanged(discoverAdapter.users.indexOf(userData))
                        }

                        val userFromTop = topUserAdapter.users.firstOrNull {
                            it != null && it.id == user.id
                        }
                        userFromTop?.let {
                            userFromTop.isOnline = user.isOnline
                            topUserAdapter.notifyItemChanged(topUserAdapter.users.indexOf(userFromTop))
                        }
                    }
                }
            }

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_find, container, false)

    /**
     * Wires up the receiver, the billing client, the three lists and the listeners, then starts
     * the first load. The lists must have their adapters before refreshData results arrive.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val intentFilter = IntentFilter("search_filter_apply")
        intentFilter.addAction("io.veldetro.software.brilic.utils.ACTION_JOINED")
        intentFilter.addAction("io.veldetro.software.brilic.utils.ACTION_LEFT")
        intentFilter.addAction("io.veldetro.software.brilic.utils.ACTION_TOP_END")

        LocalBroadcastManager.getInstance(activity!!).registerReceiver(broadcastReceiver, intentFilter)

        billingClient = BillingClient.newBuilder(activity!!)
            .enablePendingPurchases()
            .setListener(this)
            .build()

        val wm = activity!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val size = Point()
        wm.defaultDisplay.getSize(size)
        // Stores the second value from displaySize as the starting threshold.
        treshold = displaySize(activity!!).second
        topUserAdapter = HomeTopUserAdapter(activity!!)
        discoverAdapter = HomeDiscoverAdapter(activity!!)
        topUserAdapter.delegate = this
        discoverAdapter.delegate = this
        topUserRecyclerView.adapter = topUserAdapter
        topUserRecyclerView.isNestedScrollingEnabled = false
        topUserRecyclerView.layoutManager =
            LinearLayoutManager(activity!!, RecyclerView.HORIZONTAL, false)
        topUserRecyclerView.setHasFixedSize(true)
        adapter = GooglePlacesAdapter(activity!!)
        adapter.addOnItemClickListener(this)
        findRecycler.layoutManager =
            LinearLayoutManager(activity!!, RecyclerView.VERTICAL, false)
        findRecycler.adapter = adapter
        decorator = GridSpacingItemDecoration(2, 8.toPx(), false, 0, false)
        discoverRecyclerView.adapter = discoverAdapter
        discoverRecyclerView.addItemDecoration(decorator)
        gridLayoutManager = GridLayoutManager(context, 2, RecyclerView.VERTICAL, false)
        // For non-subscribers, positions 6, 17, 34, 51 and so on take both columns. Position 0
        // passes the modulo test but fails position > 17, so it stays one column.
        if (!BrilicApplication.user.isSubscribed) {
            // ad slots span the full row
            gridLayoutManager.spanSizeLookup =
                object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        return if (position == 6 || position == 17 || (((position % 17) == 0) && position > 17)
                        ) {
                            2
                        } else {
                            1
                        }
                    }
                }
        }

        discoverRecyclerView.layoutManager = gridLayoutManager
        discoverRecyclerView.isNestedScrollingEnabled = false

        findSearchFilterBtn.setOnClickListener {
            // Shown through childFragmentManager, so the dialog belongs to this fragment.
            SearchFilterFragment.newInstance().show(childFragmentManager, "SearchFilter")
        }

        swipeRefresh.setColorSchemeColors(resources.getColor(R.color.colorTextHz))

        // Pull-to-refresh restarts paging and repeats whichever mode is active: the feed, or the
        // search for the selected place.
        swipeRefresh.setOnRefreshListener {
            page = 1
            gotAllData = false
            if (selectedPlaceId.isNullOrEmpty()) {
                refreshData()
            } else {
                appSearch(selectedPlaceId!!)
            }
        }

        // Opens the full top-users list in its own activity.
        allTopUsersText.setOnClickListener {
            val intent = Intent(activity!!, TopUsersActivity::class.java)
            startActivity(intent)
        }
        searchPlaceEditText.addTextChangedListener(this)

        // Fires a load when the scroll view can no longer scroll down. For example, after page 1,
        // reaching the bottom sets page to 2 and calls getHomeUsers(2). The visible
        // loadMoreProgress blocks repeats until the result or error hides it.
        nestedScrollView.setOnScrollChangeListener(
            NestedScrollView.OnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
                // While a page is loading, further scroll events ask for no other page.
                if (!v.canScrollVertically(1) && !gotAllData && loadMoreProgress.visibility != View.VISIBLE) {
                    loadMoreProgress.visibility = View.VISIBLE
                    page += 1
                    if (selectedPlaceId.isNullOrEmpty()) {
                        getHomeUsers(page)
                    } else {
                        appSearch(selectedPlaceId!!)
                    }
                    treshold += treshold
                }
            })

        searchHeader.setOnClickListener {
            expandSearch()
        }

        searchButton.setOnClickListener(backClickListener)

        // The spinner is set here because getHomeUsers only sets it when isVisible is already
        // true.
        swipeRefresh.isRefreshing = true
        refreshData()
    }

    /**
     * Reveals the search box and animates swipeRefresh's top margin from 24dp down to the
     * display-size value over 500 ms. At the end, the search button becomes a back arrow and the
     * keyboard opens.
     */
    private fun expandSearch() {
        searchContainer.visibility = View.VISIBLE
        isSearchEnabled = true
        val startMargin = displaySize(activity!!).second
        val valueAnimator = ValueAnimator.ofInt(24.toPx(), startMargin)
        valueAnimator.addUpdateListener {
            // The animation runs on after the screen is left.
            if (view == null) return@addUpdateListener
            val v = it.animatedValue as Int
            val params = swipeRefresh.layoutParams as RelativeLayout.LayoutParams
            params.topMargin = v
            swipeRefresh.layoutParams = params
        }

        valueAnimator.duration = 500L
        valueAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {}

            override fun onAnimationEnd(animation: Animator?) {
                if (view == null) return
                searchButton.setImageResource(R.drawable.arrow_left)
                searchButton.isClickable = true
                searchButton.isFocusable = true
                searchPlaceEditText.requestFocus()
                val inputMethodManager =
                    activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // SHOW_FORCED makes the keyboard appear even though focus was set from code rather
                // than by a touch.
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
                // Puts the cursor after any text left from an earlier search.
                searchPlaceEditText.setSelection(searchPlaceEditText.text.length)
            }

            override fun onAnimationCancel(animation: Animator?) {

            }

            override fun onAnimationStart(animation: Animator?) {
            }

        })
        valueAnimator.start()
    }

    override fun onResume() {
        super.onResume()
        // Asks Appodeal to cache 3 native ads each time the fragment resumes, for the placeholder
        // slots in the grid.
        Appodeal.cache(activity!!, Appodeal.NATIVE, 3)
        Appodeal.onResume(activity!!, Appodeal.NATIVE)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the registration in onViewCreated.
        LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(broadcastReceiver)
    }

    /**
     * Reverses expandSearch over 500 ms. The box is hidden and the keyboard closed only when the
     * animation ends, so the box stays visible while it slides.
     */
    private fun collapseSearch() {

        isSearchEnabled = false
        val startMargin = displaySize(activity!!).second
        val valueAnimator = ValueAnimator.ofInt(startMargin, 24.toPx())
        valueAnimator.addUpdateListener {
            // The animation runs on after the screen is left.
            if (view == null) return@addUpdateListener
            val v = it.animatedValue as Int
            val params = swipeRefresh.layoutParams as RelativeLayout.LayoutParams
            params.topMargin = v
            swipeRefresh.layoutParams = params
        }

        valueAnimator.duration = 500L
        valueAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {}

            override fun onAnimationEnd(animation: Animator?) {
                if (view == null) return
                searchPlaceEditText.clearFocus()
                hideKeyboard(activity!!)
                searchButton.setImageResource(R.drawable.search)
                // Back in its search-icon state, the button takes no clicks, so reopening goes
                // through searchHeader.
                searchButton.isClickable = false
                searchButton.isFocusable = false
                searchContainer.visibility = View.INVISIBLE
            }

            override fun onAnimationCancel(animation: Animator?) {}

            override fun onAnimationStart(animation: Animator?) {}

        })
        valueAnimator.start()
    }

    /**
     * setText re-enters onTextChanged through the registered watcher, so it sends one more
     * autocomplete request for the chosen name.
     */
    override fun onCountryClicked(item: AutocompletePrediction) {
        collapseSearch()
        // The region's primary text is put in the field before the search request is sent.
        searchPlaceEditText.setText(item.getPrimaryText(null))
        appSearch(item.placeId)
    }

    /**
     * Reloads both lists. The page argument goes only to the feed; the top row always starts at
     * page 1.
     */
    fun refreshData(page: Int = 1) {
        getHomeUsers(page)
        getTopUsers()
    }

    /**
     * Errors are only logged, and the top row keeps its current contents.
     */
    private fun getTopUsers() {
        BrilicApplication.apiInterface().getTopUsers(1).subscribeOn(
            Schedulers.io()
        )
            .observeOn(AndroidSchedulers.mainThread()).subscribe({ users ->

                topUserAdapter.refreshList(users)
            }, { error ->
                error.printStackTrace()

            })
    }

    /**
     * Loads one feed page. Page 1 replaces the grid and later pages append to it. It also restores
     * the feed layout if a search changed it, and clears the spinners afterwards.
     */
    private fun getHomeUsers(page: Int) {
        if (isVisible && !swipeRefresh.isRefreshing) {
            swipeRefresh.isRefreshing = true
        }


        // If the fragment is not visible when the result arrives, the page is dropped.
        BrilicApplication.apiInterface().getProfiles(page).subscribeOn(
            Schedulers.io()
        )
            .observeOn(AndroidSchedulers.mainThread()).subscribe({ users ->
                if (!isVisible) {
                    return@subscribe
                }
                // An empty page marks the end of the feed and stops the scroll listener from
                // asking for more pages. Swipe refresh, clearing the search text and an applied
                // search filter are what reset it.
                gotAllData = users.isEmpty()
                isFromFind = false
                // Returning from search: swaps in the feed decoration and a fresh
                // GridLayoutManager, with full-width ad rows again for non-subscribers.
                if (isAdapterChanged) {
                    discoverRecyclerView.removeItemDecoration(decorator)
                    decorator = GridSpacingItemDecoration(2, 8.toPx(), false, 0, false)
                    discoverRecyclerView.addItemDecoration(decorator)
                    gridLayoutManager = GridLayoutManager(context, 2, RecyclerView.VERTICAL, false)
                    if (!BrilicApplication.user.isSubscribed) {
                        gridLayoutManager.spanSizeLookup =
                            object : GridLayoutManager.SpanSizeLookup() {
                                override fun getSpanSize(position: Int): Int {
                                    return if (position == 6 || position == 17 || (((position % 17) == 0) && position > 17)
                                    ) {
                                        2
                                    } else {
                                        1
                                    }
                                }
                            }

                    }
                    discoverRecyclerView.layoutManager = gridLayoutManager
                    discoverRecyclerView.isNestedScrollingEnabled = false
                    isAdapterChanged = false
                }

                if (page == 1) {
                    allUsers.clear()
                    // allUsers is filled before placeholders go into users, so it holds real users
                    // only.
                    allUsers.addAll(users)
                    if (!BrilicApplication.user.isSubscribed) {
                        // null entries are placeholders for ads
                        val size = users.size
                        // Example: 20 users get null at index 6, then at 17, giving 22 items. Rows
                        // 6 and 17 match the full-width span positions. A page of 5 users gets no
                        // placeholder, because the range stops at 5.
                        for (key in 0..size) {
                            if (key == 6 || key == 17) {
                                (users as ArrayList<User?>).add(key, null)
                            }
                        }
                        discoverAdapter.refreshList(users)
                    } else {
                        discoverAdapter.refreshList(users)
                    }
                    treshold = displaySize(activity!!).second
                } else {
                    // Later pages are appended as received; this code adds no placeholders to
                    // them.
                    allUsers.addAll(users)
                    discoverAdapter.addItems(users)
                }

                if (isVisible) {
                    swipeRefresh.isRefreshing = false
                    loadMoreProgress.visibility = View.INVISIBLE
                }
            }, { error ->
                if (isVisible) {
                    swipeRefresh.isRefreshing = false
                    loadMoreProgress.visibility = View.INVISIBLE
                }
                error.printStackTrace()
                // A failed later page is asked for again on the next scroll.
                if (page > 1 && this.page == page) this.page = page - 1

                // Only HTTP errors reach handleHTTPError, with a toast if that call throws. Other
                // errors are only logged.
                if (error is HttpException) {
                    try {
                        activity?.let{handleHTTPError(it, error)}
                    } catch (e: Exception) {
                        Toast.makeText(activity!!, error.localizedMessage, Toast.LENGTH_SHORT)
                            .show()
                    }
                }

            })
    }

    /**
     * Sets selectedPlaceId before the request, so refresh and scrolling follow the search while it
     * runs. Results replace the grid in one go, with no paging.
     */
    private fun appSearch(placeId: String) {
        swipeRefresh.isRefreshing = true
        selectedPlaceId = placeId
        BrilicApplication.apiInterface().appSearch(placeId).subscribeOn(
            Schedulers.io()
        )
            .observeOn(AndroidSchedulers.mainThread()).subscribe({ users ->
                // The screen may have been left while the search ran.
                if (view == null) return@subscribe
                isFromFind = true
                // On the first switch into search, it applies a decoration whose last flag is true
                // and a span lookup giving every position one column.
                if (!isAdapterChanged) {
                    discoverRecyclerView.removeItemDecoration(decorator)
                    decorator = GridSpacingItemDecoration(2, 8.toPx(), false, 0, true)
                    discoverRecyclerView.addItemDecoration(decorator)
                    discoverRecyclerView.layoutManager = gridLayoutManager
                    discoverRecyclerView.isNestedScrollingEnabled = false
                    gridLayoutManager.spanSizeLookup =
                        object : GridLayoutManager.SpanSizeLookup() {
                            override fun getSpanSize(position: Int): Int {
                                return if (position == 6 || position == 17 || (((position % 17) == 0) && position > 17)
                                ) {
                                    1
                                } else {
                                    1
                                }
                            }
                        }
                    isAdapterChanged = true
                }
                // Ads are removed before the list is replaced, so search results show no
                // placeholders.
                discoverAdapter.deleteAds()
                discoverAdapter.refreshList(users)

                swipeRefresh.isRefreshing = false
                loadMoreProgress.visibility = View.INVISIBLE
            }, { error ->
                if (view != null) {
                    swipeRefresh.isRefreshing = false
                    loadMoreProgress.visibility = View.INVISIBLE
                }
                error.printStackTrace()

                if (error is HttpException) {
                    try {
                        activity?.let{handleHTTPError(it, error)}
                    } catch (e: Exception) {
                        Toast.makeText(activity!!, error.localizedMessage, Toast.LENGTH_SHORT)
                            .show()
                    }
                }

            })
    }

    /**
     * Taps are ignored while a page is loading, and your own profile is not opened. Example: the
     * user shown at grid position 8, after the ad at 6, is at index 7 in allUsers, and 7 is sent
     * as the offset.
     */
    override fun onProfileClick(userId: Int, user: User) {
        if (loadMoreProgress.visibility == View.VISIBLE) {
            return
        }
        if (userId != BrilicApplication.user.id) {
            val intent = Intent(activity!!, ProfileDetailActivity::class.java)
            if (!isFromFind)
                intent.putExtra(
                    "io.veldetro.software.brilic.ui.profile.USER_OFFSET", allUsers.indexOf(user)
                )
            intent.putExtra("io.veldetro.software.brilic.ui.profile.USER_ID", userId)
            startActivity(intent)
        }
    }

    /**
     * Opens a profile by id only, with no feed offset; your own id is ignored.
     */
    override fun onProfileClick(userId: Int) {
        if (userId != BrilicApplication.user.id) {
            val intent = Intent(activity!!, ProfileDetailActivity::class.java)
            intent.putExtra("io.veldetro.software.brilic.ui.profile.USER_ID", userId)
            startActivity(intent)
        }
    }

    override fun getFragmentTitle(): String {
        return ""
    }

    /**
     * The tapped user is cast to FullUserDetail, and an existing top user gets no prompt.
     * Confirming the alert only starts the billing connection; onBillingSetupFinished continues
     * from there.
     */
    override fun didTapOnCurrentUser(user: User) {
        if ((user as FullUserDetail).isTopUser)
            return

        showAlert(
            this,
            title = localize("want_to_be_in_top"),
            text = localize("become_top_message"),
            confirm = localize("become_a_top_user").toUpperCase(),
            clickListener = View.OnClickListener {
                billingClient.startConnection(this)
            }).show()

    }

    /**
     * Sends the purchase token and topUserSku to the server. The returned list refills the top
     * row, and the local user is marked as a top user.
     */
    private fun makeUserTopForOneWeek(token: String) {
        if (isVisible) {
            swipeRefresh.isRefreshing = true
        }
        BrilicApplication.apiInterface().makeUserTopForWeek(token, subsSku = topUserSku).subscribeOn(
            Schedulers.io()
        )
            .observeOn(AndroidSchedulers.mainThread()).subscribe(
            {
                topUserAdapter.refreshList(it)
                BrilicApplication.user.isTopUser = true
                // Redraws the first row after the local user is marked as top.
                topUserAdapter.notifyItemChanged(0)
                if (isVisible) {
                    swipeRefresh.isRefreshing = false
                }
            },
            { error ->
                error.printStackTrace()
                if (isVisible) {
                    swipeRefresh.isRefreshing = false
                }
                // Unlike the list loaders, this shows a toast for non-HTTP errors too, so a failed
                // activation after payment is not silent.
                if (error is HttpException) {
                    try {
                        activity?.let{handleHTTPError(it, error)}
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Toast.makeText(activity!!, error.localizedMessage, Toast.LENGTH_SHORT)
                            .show()
                    }
                } else {
                    Toast.makeText(activity!!, error.localizedMessage, Toast.LENGTH_SHORT).show()
                }

            })
    }


    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    /**
     * Empty text leaves search mode and reloads feed page 1; the top row is not reloaded. Any
     * other text asks Places for region predictions, one request per change, and each success
     * replaces the suggestion list.
     */
    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {

        if (text == null || text.isEmpty()) {
            page = 1
            gotAllData = false
            selectedPlaceId = null
            getHomeUsers(page)

        } else {
            val request = FindAutocompletePredictionsRequest.builder()
                .setTypeFilter(TypeFilter.REGIONS)
                .setQuery(text.toString())
                .build()

            BrilicApplication.placesClient.findAutocompletePredictions(request)
                .addOnSuccessListener { response ->
                    result.clear()

                    result.addAll(response.autocompletePredictions)
                    adapter.refreshList(result)

                }.addOnFailureListener {
                    // Uses the application context, so the toast does not depend on the fragment
                    // still being attached.
                    Toast.makeText(BrilicApplication.instance.applicationContext, it.localizedMessage, Toast.LENGTH_SHORT)
                        .show()
                    it.printStackTrace()
                }
        }
    }

    override fun afterTextChanged(s: Editable?) {

    }

    /**
     * On OK, only the topUserSku purchase is handled. An unacknowledged purchase is acknowledged
     * first, and the server call runs only if that acknowledgement returns OK; an acknowledged one
     * goes straight to the server. ITEM_ALREADY_OWNED shows an alert, and other codes are only
     * logged.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult?,
        purchases: MutableList<Purchase>?
    ) {

        if (billingResult != null) {
            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> {

                    val purchase: Purchase? = getPurchase(purchases)
                    purchase?.let {

                        if (!purchase.isAcknowledged) {
                            acnkowledgeBrilicPurchase(
                                billingClient,
                                purchase.purchaseToken
                            ) {
                                if (it.responseCode == BillingClient.BillingResponseCode.OK) makeUserTopForOneWeek(purchase.purchaseToken)
                            }
                        } else {
                            makeUserTopForOneWeek(purchase.purchaseToken)
                        }
                    }
                }
                BillingClient.BillingResponseCode.ERROR -> {
                    Log.d("Purchase", "error")
                }
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                    showAlert(
                        this,
                        title = localize("already_top_user"),
                        text = localize("already_top_user_message"),
                        confirm = getString(android.R.string.ok)
                    ).show()
                }
                else -> {
                    Log.d("Purchase", "error")
                }
            }

        }

    }

    /**
     * Returns the first purchase with topUserSku, or null for a null list or no match.
     */
    private fun getPurchase(purchases: MutableList<Purchase>?): Purchase? {
        return purchases?.firstOrNull {
            it.sku == topUserSku
        }
    }

    /**
     * Nothing reconnects here. The next confirmed alert calls startConnection again.
     */
    override fun onBillingServiceDisconnected() {
    }

    /**
     * After a successful connection, this queries the subscription details for topUserSku and
     * launches the billing flow with the first result. An empty or null list ends the chain
     * without a message. The outcome arrives in onPurchasesUpdated.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult?) {
        if (billingResult != null && billingResult.responseCode == BillingClient.BillingResponseCode.OK) {

            activity?.let {
                val skuList = listOf(topUserSku)

                val skuDetailsParams = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(
                    BillingClient.SkuType.SUBS
                ).build()

                billingClient.querySkuDetailsAsync(skuDetailsParams) { responseCode, skuDetailsList ->
                    if (skuDetailsList.isNullOrEmpty()) return@querySkuDetailsAsync

                    val billingFlowParams =
                        BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList[0]).build()

                    billingClient.launchBillingFlow(activity!!, billingFlowParams)

                }
            }
        }
    }

    companion object {
        /**
         * Returns a fragment with an empty arguments bundle; the fragment reads no arguments.
         */
        fun newInstance(): HomePageFragment {
            return HomePageFragment().apply {
                arguments = Bundle().apply {
                }
            }
        }
    }
}
