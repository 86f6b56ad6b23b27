/*
 * Lists the spoken languages loaded from the server, lets the user select some, and hands the
 * selection back through a local broadcast. getData fills the LanguageAdapter once the request
 * returns. The toolbar's navigation button sends "spoken_language_selected" with
 * adapter.getSelectedLanguages() under "languages", which the localization sheet listens for, and
 * then closes the screen.
 */
package io.veldetro.software.brilic.ui.profile

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.adapter.LanguageAdapter
import io.veldetro.software.brilic.utils.BrilicApplication
import io.veldetro.software.brilic.utils.ParentActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class SpokenLanguageActivity : ParentActivity() {

    lateinit var adapter: LanguageAdapter
    /**
     * The list request, disposed in onDestroy so that a late answer does not reach a finished
     * screen.
     */
    private var request: Disposable? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_spoken_language)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        adapter = LanguageAdapter(this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(
            this,
            RecyclerView.VERTICAL, false)
        getData()

        this.findViewById<Toolbar>(R.id.toolBar).setNavigationOnClickListener {
            // The broadcast goes out before finish, so the listener gets the selection as this
            // screen closes.
            val intent = Intent("spoken_language_selected")
            intent.putExtra("languages", adapter.getSelectedLanguages())
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
            finish()
        }
    }

    /**
     * Called once from onCreate after the adapter is attached, so refreshList always has an
     * adapter to fill.
     */
    fun getData() {
        request = BrilicApplication.apiInterface().getSpokenLangList()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                adapter.refreshList(it)
            }, {
                // A failed load is shown and the screen closes, so no empty selection goes back.
                it.printStackTrace()
                Toast.makeText(this, it.localizedMessage, Toast.LENGTH_SHORT).show()
                finish()
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        request?.dispose()
    }

}
