/*
 * Shows the user's support tickets in a list that reloads on every resume and on pull-to-refresh,
 * and opens a ticket's conversation when one is tapped. Each load goes through fetchTickets: it
 * shows the swipe spinner, requests the tickets on an IO thread, and back on the main thread
 * either passes them to the adapter or reports the error. The spinner is cleared on both paths.
 * All requests are held in one CompositeDisposable that the activity owns until it is destroyed.
 */
package io.veldetro.software.brilic.ui.profile

import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.adapter.TicketAdapter
import io.veldetro.software.brilic.models.ChatItemTickets
import io.veldetro.software.brilic.ui.chat.TicketMessagingActivity
import io.veldetro.software.brilic.utils.BrilicApplication
import io.veldetro.software.brilic.utils.handleHTTPError
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException

class TicketsActivity : AppCompatActivity(), TicketAdapter.OnChatTicketClickListener {

    private lateinit var adapter: TicketAdapter
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tickets)

        findViewById<ImageButton>(R.id.backBtn).setOnClickListener {
            finish()
        }

        // The adapter must be created here because onResume's first fetch writes into it, and an
        // unset lateinit field would throw.
        adapter = TicketAdapter(this)
        adapter.setOnChatTicketClickListener(this)

        val linearLayoutManager = LinearLayoutManager(this)

        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager

        // A user swipe runs the same load as onResume, so both reach the list through one path.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            fetchTickets()
        }
    }

    override fun onResume() {
        super.onResume()
        // Loading here instead of in onCreate means the list also refreshes when the user returns
        // from a ticket conversation.
        fetchTickets()
    }

    private fun fetchTickets(){
        // The spinner is set by hand so that it also shows on the automatic load from onResume,
        // not only after a swipe.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true

        // Each call adds a new subscription without ending earlier ones, so a swipe during a
        // resume load runs both, and whichever response arrives last is the one the adapter ends
        // up with.
        disposables.add(BrilicApplication
            .apiInterface()
            .getTickets()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    adapter.refreshItems(response)
                    findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
                },
                { error ->
                    findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false

                    // HTTP status errors go to the shared handler. If that handler itself throws,
                    // its message is toasted instead. Any other failure, such as a network error,
                    // is toasted with its own message.
                    if (error is HttpException) {
                        try {
                            handleHTTPError(this, error)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Toast.makeText(this, e.localizedMessage, Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(this, error.localizedMessage, Toast.LENGTH_SHORT).show()
                    }
                }))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the requests still running, so none touches the views afterwards.
        disposables.clear()
    }

    override fun onChatTicketSelected(chatResponse: ChatItemTickets) {

        val intent = Intent(this, TicketMessagingActivity::class.java)
        // The admin's id, not the current user's, is the value sent under the USER_ID key.
        val adminId = chatResponse.admin.id
        intent.putExtra(
            "io.veldetro.software.brilic.ui.chat.CHAT_ID",
            chatResponse
        )
        intent.putExtra(
            "io.veldetro.software.brilic.ui.chat.USER_ID",
            adminId
        )
        startActivity(intent)
    }
}
