/*
 * Lists the user's chats in a pageable, searchable list, loading each page from the API on a
 * background thread and applying the result on the main thread. Scrolling, pull-to-refresh, the
 * search field and onResume all change the same shared state (page, query, loadMore, allChats) and
 * then call refreshData. Every reset path clears both allChats and the adapter first, so the list
 * restarts at page 1. Swiping a row left asks for confirmation, then deletes the chat on the
 * server and removes the row at once. After each load, the host MainActivity's pulse animation is
 * started or stopped depending on unread messages.
 */
package io.veldetro.software.brilic.ui.chat

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.adapter.ChatsAdapter
import io.veldetro.software.brilic.models.ChatItem
import io.veldetro.software.brilic.ui.NotificationActivity
import io.veldetro.software.brilic.ui.main.MainActivity
import io.veldetro.software.brilic.ui.widget.localization.LocalizedEditText
import io.veldetro.software.brilic.utils.BrilicApplication
import io.veldetro.software.brilic.utils.ParentFragment
import io.veldetro.software.brilic.utils.RecyclerItemTouchHelper
import io.veldetro.software.brilic.utils.RecyclerItemTouchHelperListener
import io.veldetro.software.brilic.utils.handleHTTPError
import io.veldetro.software.brilic.utils.localize
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.functions.Consumer
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import retrofit2.HttpException

class ChatFragment : ParentFragment(), 
    ChatsAdapter.OnChatClickListener,
    TextWatcher,
    RecyclerItemTouchHelperListener {

    // the chat adapter
    private lateinit var adapter: ChatsAdapter

    /**
     * 1-based page sent to getUserChats; it goes back to 1 whenever the list is rebuilt and is
     * incremented only by the scroll listener.
     */
    private var page = 1

    /**
     * Gate for the scroll listener: while it is true, no new page is requested. It is set true
     * when a scroll load starts and rewritten after each successful response.
     */
    private var loadMore = false

    /**
     * Search text sent with each request; null means no filter.
     */
    private var query: String? = null
    
    private var stopLoading = false
    
    /**
     * Chats already received, used to skip duplicates and to count the loaded items for the paging
     * check.
     */
    private var allChats = arrayListOf<ChatItem>()

    /**
     * How close to the end of the loaded items, in rows, the next page is requested.
     */
    private val visibleThreshold = 20

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_chat, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // init the adapter
        adapter = ChatsAdapter(activity!!)

        // set the adapter callback
        adapter.setOnChatClickListener(this)

        // set the adapter
        view.findViewById<RecyclerView>(R.id.chatRecyclerView).adapter = adapter

        // create the layout manager
        val layoutManager = LinearLayoutManager(activity!!, RecyclerView.VERTICAL, false)
        view.findViewById<RecyclerView>(R.id.chatRecyclerView).layoutManager = layoutManager

        // set the on scroll listener to know when to load more
        view.findViewById<RecyclerView>(R.id.chatRecyclerView).setOnScrollChangeListener { _, _, _, _, _ ->
            val totalItemCount = allChats.size
            val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
            // Example: with 20 chats loaded and row 3 the last visible one, 20 <= 3 + 20, so page
            // 2 is requested at once; with 40 loaded and row 15 visible, 40 > 35, so nothing
            // happens.
            if (!(loadMore) &&  totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                loadMore = true
                page++
                refreshData()
            }
        }

        // listen for changes to the search field
        view.findViewById<LocalizedEditText>(R.id.searchField).addTextChangedListener(this)

        // set the on editor action listener
        view.findViewById<LocalizedEditText>(R.id.searchField).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Only the keyboard's search action applies the query; typing alone does not,
                // except clearing the field (see onTextChanged).
                query = view.findViewById<LocalizedEditText>(R.id.searchField).text.toString()
                page = 1
                allChats.clear()
                adapter.clearItems()
                refreshData()
                true
            } else {
                false
            }
        }

        // set the refresh listener
        view.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            // Pull-to-refresh reloads from page 1 and keeps the current query.
            page = 1
            allChats.clear()
            adapter.clearItems()
            refreshData()
        }

        // init the recycler touch handler
        val itemTouchHelperCallback: ItemTouchHelper.Callback =
            RecyclerItemTouchHelper(0, ItemTouchHelper.LEFT, this)
        val itemTouchHelper = ItemTouchHelper(itemTouchHelperCallback)
        itemTouchHelper.attachToRecyclerView(view.findViewById(R.id.chatRecyclerView))

        // set the on click listener on the notification button
        requireView().findViewById<FloatingActionButton>(R.id.notificationBtn).setOnClickListener { 
            val intent = Intent(activity!!, NotificationActivity::class.java)
            startActivity(intent)
        }

        // undeliverable exceptions are ignored, all others are rethrown
        RxJavaPlugins.setErrorHandler { throwable ->
            if (throwable !is UndeliverableException) {
                // RxJava's error handler is process-wide, so this rule applies to every stream in
                // the app, and it is installed again each time this view is created.
                throw throwable
            }
        }

        val handler = Handler()

        // Runs once, one second after the view is created; it clears the spinner only if
        // stopLoading is true at that moment, then resets the flag.
        handler.postDelayed({
            if (stopLoading) {
                view.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
                stopLoading = false
            }
        }, 1000)
    }

    override fun onResume() {
        super.onResume()
        // The first load happens here rather than in onViewCreated, and returning to this screen
        // always rebuilds the list from page 1.
        page = 1
        allChats.clear()
        adapter.clearItems()
        refreshData()
    }
    
    override fun getFragmentTitle(): String {
        return ""
    }

    override fun onChatSelected(chatResponse: ChatItem) {
        // launch a new Activity to handle the messaging
        val intent = Intent(activity!!, MessagingActivity::class.java)

        // A chat has two participants; the extra carries the id of whichever one is not the
        // signed-in user.
        val userId: Int = if (chatResponse.firstUser.id == BrilicApplication.user.id) {
            chatResponse.secondUser.id
        } else {
            chatResponse.firstUser.id
        }

        intent.putExtra("io.veldetro.software.brilic.ui.chat.CHAT_ID", userId)
        startActivity(intent)
    }

    private fun refreshData() {
        // start the refresher
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true

        // use an interface to load the chats
        BrilicApplication.apiInterface()
            .getUserChats(page, query)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { response ->
                // ensure the view is still visible
                if (!isVisible) return@Consumer
                // remember the chats not seen yet
                val filteredResponse = response.filter {
                    // Uses ChatItem equality; duplicates are skipped only in allChats, while the
                    // adapter receives the whole response.
                    return@filter !allChats.contains(it)
                }
                allChats.addAll(filteredResponse)
                adapter.addItems(response)
                // A page of fewer than 20 chats leaves loadMore true, so the scroll listener stops
                // asking for more; a page of 20 or more sets it false and lets the scroll check
                // run again.
                loadMore = response.size < 20
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
                // The casts expect the host to be MainActivity; any unread message starts its
                // pulse animation, and none stops it.
                if (adapter.unreadMessagesCount() > 0) {
                    (activity as MainActivity).startPulseAnimation()
                } else {
                    (activity as MainActivity).stopPulseAnimation()
                }
            }, Consumer { error ->
                error.printStackTrace()
                // HTTP errors go to handleHTTPError, and if that throws, its message is shown
                // instead; any other error is shown directly as a toast.
                if (isVisible) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
                    if (error is HttpException) {
                        try {
                            activity?.let { handleHTTPError(it, error) }
                        }  catch (e: Exception) {
                            e.printStackTrace()
                            Toast.makeText(activity!!, e.localizedMessage, Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(activity!!, error.localizedMessage, Toast.LENGTH_SHORT).show()
                    }
                }
            })
    }

    override fun afterTextChanged(p0: Editable?) {}

    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

    override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
        // Non-empty text waits for the search action; clearing the field drops the query and
        // reloads the unfiltered list from page 1.
        if (p0.isNotEmpty()) {
            return
        } else {
            page = 1
            allChats.clear()
            adapter.clearItems()
            query = null
            refreshData()
        }
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder?, direction: Int, position: Int) {
        // Only chat rows can be deleted; the confirmation dialog decides whether the swipe is kept
        // or undone.
        if (viewHolder is ChatsAdapter.ViewHolder) {
            // get the id of the swiped chat
            val id = viewHolder.item.id
            // ask the user first if they are sure from accidential swipes
            val dialog = AlertDialog.Builder(activity!!)
                .setTitle(localize("Are you sure you want to delete this Chat?"))
                .setMessage(localize("Delete this Chat?"))
                .setPositiveButton(localize("delete")) { dialog, _ ->
                    deleteChat(id, viewHolder.name.text.toString())
                    // The row is removed right away, before the server answers, using the holder's
                    // current adapter position rather than the position passed in.
                    adapter.removeChat(viewHolder.adapterPosition)
                    Log.e("Position", position.toString())
                    dialog.dismiss()
                }.setNegativeButton(localize("cancel")) { dialog, _ ->
                    adapter.notifyDataSetChanged()
                    dialog.dismiss()
                }.create()
            dialog.show()
        }
    }

    /**
     * chatName is the displayed chat name, used only in the snackbar text. A failure is printed and shown,
     * as the row is already gone.
     */
    private fun deleteChat(id: Int, chatName: String) {
        BrilicApplication.apiInterface()
            .deleteChat(id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResponseBody> { response ->
                if (!isVisible) return@Consumer
                val snackbar = Snackbar.make(
                    requireView().findViewById<RelativeLayout>(R.id.rootLayout),
                    "Removed Chat With $chatName",
                    Snackbar.LENGTH_SHORT
                )
                snackbar.show()
                // Closes the unused response body to release its resources.
                response.close()

            }, Consumer {
                it.printStackTrace()
                if (isVisible) Toast.makeText(activity!!, it.localizedMessage, Toast.LENGTH_SHORT).show()
            })
    }

}
