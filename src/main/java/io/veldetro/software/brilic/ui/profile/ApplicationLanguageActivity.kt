/*
 * Shows the languages the server offers for the app and returns the one the user taps to the
 * screen that started this activity for a result. onCreate builds the list and calls getData,
 * which fills the adapter from an RxJava request run on the io scheduler and delivered on the main
 * thread. A tap reaches onLanguageClick through the adapter's listener, which puts the chosen
 * Language into the result Intent and closes the screen.
 */
package io.veldetro.software.brilic.ui.profile

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.adapter.LanguageAdapter
import io.veldetro.software.brilic.models.Language
import io.veldetro.software.brilic.utils.BrilicApplication
import io.veldetro.software.brilic.utils.ParentActivity
import io.veldetro.software.brilic.utils.handleHTTPError
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_application_language.*
import retrofit2.HttpException

class ApplicationLanguageActivity : ParentActivity(), LanguageAdapter.OnItemClickListener {

    /**
     * Created in onCreate before getData runs, because the request's success callback refreshes
     * it.
     */
    lateinit var adapter: LanguageAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_application_language)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        adapter = LanguageAdapter(this,true)
        adapter.addOnItemClickListener(this)
        recyclerView.adapter = adapter

        recyclerView.layoutManager =
            LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        getData()

        // Leaving by the toolbar sets no result, so the caller gets RESULT_CANCELED.
        toolBar.setNavigationOnClickListener { finish() }
    }

    private fun getData() {
        BrilicApplication.apiInterface().getAvailableAppLanguages()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    adapter.refreshList(it)
                    progressBar.visibility = View.GONE
                }, {
                    // The spinner is hidden on any failure. Errors that are not HttpException are
                    // only printed. For HTTP errors, if handleHTTPError itself throws, a short
                    // toast shows the original error's message instead.
                    progressBar.visibility = View.GONE
                    it.printStackTrace()
                    if (it is HttpException) {
                        try {
                            handleHTTPError(this, it)
                        } catch (e: Exception) {
                            Toast.makeText(this, it.localizedMessage, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            )
    }

    /**
     * The caller reads the chosen Language from the "language" extra when the result code is
     * RESULT_OK.
     */
    override fun onLanguageClick(language: Language) {
        val intent =  Intent()
        intent.putExtra("language",language)
        setResult(Activity.RESULT_OK,intent)
        finish()
    }



}
