/*
 * Shows one kind of favorite or like entry, loaded page by page from the API into a
 * FavoritesAdapter list. The kind comes from the "type" argument that newInstance stores.
 * onViewCreated registers a local broadcast receiver and sets up the list, scroll paging and a
 * delete-all dialog. Every load goes through fetchLikes: onResume, search and like broadcasts,
 * refreshLikes and scrolling to the bottom all call it, after either resetting page, loadMore and
 * the adapter's items or advancing page. The loadMore flag is shared by the scroll listener and
 * the fetch callbacks and gates further requests, while an optional LikesDelegate hears when
 * loading starts and ends.
 */
package io.veldetro.software.brilic.ui.favorites

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.adapter.FavoritesAdapter
import io.veldetro.software.brilic.models.Favorite
import io.veldetro.software.brilic.models.User
import io.veldetro.software.brilic.ui.main.MainActivity
import io.veldetro.software.brilic.ui.profile.ProfileDetailActivity
import io.veldetro.software.brilic.utils.BrilicApplication
import io.veldetro.software.brilic.utils.ParentFragment
import io.veldetro.software.brilic.utils.handleHTTPError
import io.veldetro.software.brilic.utils.localize
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.fragment_favorite_like.*

import okhttp3.ResponseBody

import retrofit2.HttpException

class FavoriteLikeFragment : ParentFragment(), FavoritesAdapter.OnFavoriteClickListener {
    override fun getFragmentTitle(): String = ""

    /**
     * Read from the arguments in onViewCreated, defaulting to "liked". Only "liked" shows the
     * delete-all button and reloads on like broadcasts.
     */
    private lateinit var type: String
    /**
     * Stays null until a "search" broadcast sets it; a broadcast without a "query" extra sets it
     * to an empty string. It is passed unchanged to getLikes.
     */
    private var query: String?=null
    /**
     * Set only by newInstance and not kept in the arguments bundle, so a fragment built any other
     * way has no delegate.
     */
    private var delegate: LikesDelegate? = null



    /**
     * While true, reaching the bottom of the list requests nothing. Success sets it true when a
     * short page marks the end, and errors or refreshes set it false.
     */
    private var loadMore = false

    private lateinit var adapter: FavoritesAdapter


    private var allUsers: ArrayList<Favorite> = ArrayList()

    /**
     * One-based page number sent with each request.
     */
    private var page=1
    /**
     * Expected full page size. A reply of 12 items is below 20, so loadMore stays true and no more
     * pages are asked for. A reply of exactly 20 sets it false, and the next scroll to the bottom
     * asks for page + 1.
     */
    private val visibleThreshold = 20



    companion object {
        fun newInstance(type: String, delegate:LikesDelegate?=null): FavoriteLikeFragment {
            var args =Bundle()
            args.putString("type",type)
            var  fragment =FavoriteLikeFragment()
            fragment.arguments =args
            fragment.delegate =delegate
            return  fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_favorite_like, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // arguments!! throws if the fragment was created without an arguments bundle.
        type= (arguments!!.getString("type","liked"))

        // The receiver is registered here and unregistered in onDestroyView, so events are handled
        // only while the view exists.
        val intentFilter: IntentFilter = IntentFilter("search")
        intentFilter.addAction("io.veldetro.software.brilic.utils.ACTION_JOINED")
        intentFilter.addAction("io.veldetro.software.brilic.utils.ACTION_LEFT")
        intentFilter.addAction("io.veldetro.software.brilic.utils.ACTION_MESSAGE")
        intentFilter.addAction("io.veldetro.software.brilic.utils.ACTION_LIKE")

        LocalBroadcastManager.getInstance(activity!!).registerReceiver(broadcastReceiver,intentFilter)

        adapter = FavoritesAdapter(activity!!)
        adapter.setOnFavoriteCLickLIstener(this)
        showDeleteBtn(type == "liked")


        favoriteLikeRecyclerView.adapter = adapter
        var mLayoutManager = LinearLayoutManager(activity!!, RecyclerView.VERTICAL, false)
        favoriteLikeRecyclerView.layoutManager = mLayoutManager
        deleteLikes.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                AlertDialog.Builder(activity!!)
                    .setTitle(localize("Are you sure you want to delete All Likes?"))
                    .setMessage(localize("Delete all Likes?"))
                    .setPositiveButton(localize("delete")) { dialogInterface: DialogInterface, _: Int ->  deleteLikes()
                        adapter.deleteItems()
                        dialogInterface.dismiss()

                    }.setNegativeButton(localize("cancel")) {
                            dialogInterface: DialogInterface, i: Int ->
                        dialogInterface.dismiss()
                    }.create()
                   .show()
            }

        })

        favoriteLikeRecyclerView.setOnScrollChangeListener { view: View,
                               scrollX: Int,
                               scrollY: Int,
                               oldScrollX: Int,
                               oldScrollY: Int ->

            if (!loadMore && !view.canScrollVertically(1)) {
                // canScrollVertically(1) is false at the bottom. loadMore is set before the page
                // is advanced, so further scroll callbacks during the request do not start more
                // fetches.
                loadMore = true

                        page+=1
                        fetchLikes()



            }
        }


    }
private val broadcastReceiver: BroadcastReceiver =object:BroadcastReceiver(){
    override fun onReceive(context: Context, intent: Intent) {
        when(intent.action){
            "search"->{
                // A new search starts over from page 1 with an empty list.
                query = intent.extras!!.getString("query", "")
                page =1
                adapter.deleteItems()
               fetchLikes()

            }
            "io.veldetro.software.brilic.utils.ACTION_MESSAGE" ->{
                (activity!! as MainActivity).startPulseAnimation()

            }
            "io.veldetro.software.brilic.utils.ACTION_JOINED", "io.veldetro.software.brilic.utils.ACTION_LEFT" ->{
                // The user extra is required; the !! throws when it is missing.
                var user: User =intent.extras!!.getParcelable("io.veldetro.software.brilic.utils.KEY_USER")!!
                adapter.statusChanged(user.id,user.isOnline)
            }
            "io.veldetro.software.brilic.utils.ACTION_LIKE"->{
                // Only the "liked" list reloads on a like event. It starts again from page 1, so the
                // new like shows first.
                if(type=="liked"){
                    refreshLikes()
                }
            }


        }

    }

}
   /**
    * Each resume rebuilds the list from page 1, so it reflects the server's current state.
    */
   override fun onResume() {
       super.onResume()
       adapter.deleteItems()
        page=1
        loadMore =false
       fetchLikes()

   }

    @SuppressLint("CheckResult")
   public fun fetchLikes(){
        delegate?.loadingStarted()
      // Uses the field values at call time, and each successful reply is appended to what the
      // adapter already holds.
      BrilicApplication.apiInterface().getLikes(type, page,query)
          .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
           .subscribe(object :Consumer<List<Favorite>>{
               override fun accept(likes: List<Favorite>) {
                   adapter.addItems(likes)
                   loadMore = likes.size < visibleThreshold
                   delegate?.loadingFinished()

               }

           },object :Consumer<Throwable>{
               override fun accept(error: Throwable) {
                   error.printStackTrace()
                   // The failed page is asked for again on the next scroll.
                   if (page > 1) page -= 1
                   loadMore = false
                   // Loading state and error messages are shown only while the fragment is
                   // visible.
                   if(isVisible) {
                       delegate?.loadingFinished()
                       if (error is HttpException) {

                           try {
                               ( requireParentFragment().requireView().findViewById(R.id.swipeRefresh) as SwipeRefreshLayout).isRefreshing = false
                               if (activity != null)
                                   handleHTTPError(activity!!, error)
                           } catch (e: Exception) {
                               e.printStackTrace()
                               Toast.makeText(activity!!, e.localizedMessage, Toast.LENGTH_SHORT).show()

                           }
                       } else {
                           Toast.makeText(activity!!, error.localizedMessage, Toast.LENGTH_SHORT).show()
                       }
                   }
               }

           })
    }

    fun refreshLikes(){
        adapter.deleteItems()
        page=1
        loadMore =false
        // Refreshes the list display right after the items are cleared, before the new page
        // arrives.
        adapter.notifyDataSetChanged()
        fetchLikes()

    }

     private fun showDeleteBtn(isShow:Boolean){
       if(isShow){

           deleteLikes.visibility=View.VISIBLE
       }
         else
           deleteLikes.visibility=View.GONE
   }


    /**
     * Opens the profile screen for the tapped entry, passing its id in the intent extra.
     */
    override fun onUserClick(userId: Int) {
        var intent =Intent(activity!!,ProfileDetailActivity::class.java)
        intent.putExtra("io.veldetro.software.brilic.ui.profile.USER_ID", userId)
        startActivity(intent)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(broadcastReceiver)
    }


    fun deleteLikes(){
        BrilicApplication.apiInterface().deleteAllLikes().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(object : Consumer<ResponseBody>{
                override fun accept(t: ResponseBody) {
                   // The confirmation toast appears only if the fragment is still visible when the
                   // reply arrives.
                   if(!isVisible)return
                    Toast.makeText(activity!!,"Likes was deleted",Toast.LENGTH_SHORT).show()

                }

            },object : Consumer<Throwable>{
                override fun accept(e: Throwable) {
                    e.printStackTrace()
                    // The list was cleared up front; it shows again what the server still holds.
                    if (isVisible) refreshLikes()
                }

            })
    }

    /**
     * loadingStarted is called at the start of each fetchLikes. loadingFinished is called on every
     * success, but on an error only while the fragment is visible.
     */
    interface LikesDelegate {
        fun loadingStarted()
        fun loadingFinished()
    }
}
