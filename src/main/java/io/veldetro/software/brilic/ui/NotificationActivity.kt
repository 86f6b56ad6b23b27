/*
 * Screen listing all notifications vertically. The adapter is filled by one API request started in
 * onCreate and tracked in a CompositeDisposable that onDestroy clears.
 */
package io.veldetro.software.brilic.ui

import android.content.pm.ActivityInfo
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.adapter.NotificationAdapter
import io.veldetro.software.brilic.utils.BrilicApplication
import io.veldetro.software.brilic.utils.setStatusbarColor
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_notification.*

class NotificationActivity : AppCompatActivity() {
    // Built at field initialisation, before onCreate runs, with this activity as its context;
    // onCreate then attaches it to the recycler.
    var notificationAdapter: NotificationAdapter = NotificationAdapter(this@NotificationActivity)
    private val disposables = CompositeDisposable()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setStatusbarColor(this@NotificationActivity, resources.getColor(R.color.backElementsColor))
        setContentView(R.layout.activity_notification)
        notificationRecycler.adapter = notificationAdapter
        notificationRecycler.layoutManager =
            LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        backBtn.setOnClickListener {
            finish()
        }

        // Loaded once per onCreate, on an io thread, and delivered on the main thread. On error
        // the failure is only logged and the list stays as it was. Dropped when the screen is
        // destroyed first.
        disposables.add(BrilicApplication.apiInterface().getAllNotifications()
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                notificationAdapter.refreshItems(it)
            }, Consumer {
                it.printStackTrace()
            }))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unlike dispose(), clear() cancels the tracked request but leaves the container usable
        // for later additions.
        disposables.clear()
    }
}
