/*
 * Shows two FavoriteLikeFragment pages in a tabbed ViewPager, with a shared search field and a
 * pull-to-refresh spinner. The pages are created with this fragment as their LikesDelegate, and
 * onViewCreated then wires the pager, tabs, search listener and refresh listener. A pull calls
 * refreshLikes on both pages, and the pages report back through loadingStarted and
 * loadingFinished, which toggle the spinner. Typed text is not filtered here; each change goes out
 * as a local "search" broadcast.
 */
package io.veldetro.software.brilic.ui.favorites

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.adapter.PagerAdapter
import io.veldetro.software.brilic.ui.widget.localization.LocalizedEditText
import io.veldetro.software.brilic.utils.ParentFragment
import io.veldetro.software.brilic.utils.localize

class FavoritesFragment : ParentFragment(), TextWatcher, FavoriteLikeFragment.LikesDelegate {

    /**
     * Both pages are built when this fragment is constructed, so the same instances are reused
     * each time the view is recreated.
     */
    private val likedByMeFragment = FavoriteLikeFragment.newInstance("ilike", this)
    private val likedMeFragment = FavoriteLikeFragment.newInstance("liked", this)
    private lateinit var adapater: PagerAdapter

    override fun getFragmentTitle(): String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_favorite, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapater = PagerAdapter(requireActivity(), childFragmentManager)
        // The order of addFragment sets the tab order: the "liked_me" page is index 0 and
        // "liked_by_me" is index 1.
        adapater.addFragment(likedMeFragment, "liked_me".localize())
        adapater.addFragment(likedByMeFragment, "liked_by_me".localize())
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = adapater
        // setupWithViewPager reads the tab titles from the pager's adapter, so it has to run after
        // the adapter is set on the line above.
        requireView().findViewById<TabLayout>(R.id.favoritesTabLayout)
            .setupWithViewPager(requireView().findViewById(R.id.viewPager))
        requireView().findViewById<LocalizedEditText>(R.id.searchField).addTextChangedListener(this)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    refreshData()
                }
            })

    }

    /**
     * Both pages reload together, and the spinner changes only through their calls back into
     * loadingStarted and loadingFinished.
     */
    private fun refreshData() {
        likedByMeFragment.refreshLikes()
        likedMeFragment.refreshLikes()
    }

    override fun loadingStarted() {
        // requireView throws IllegalStateException if a page reports loading while this fragment
        // has no view.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true
    }

    override fun loadingFinished() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
    }

    override fun afterTextChanged(s: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    /**
     * This runs on every edit, deletions included, so clearing the field sends an empty query.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // search it
        val searchIntent = Intent("search")
        searchIntent.putExtra("query", s.toString())
        // LocalBroadcastManager delivers only inside this app process, to receivers registered for
        // the "search" action that read the "query" extra.
        LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(searchIntent)
    }
}
