/*
 * Shows the splash screen, then runs a chain of callbacks: a network check, then a reachability
 * check, then a download of the app translations that is cached to strings.json in cacheDir. Only
 * after that cache is written does the login check run. Logged-in users get a token refresh and
 * then MainActivity, and anyone else goes to LoginActivity. Each step starts the next from its
 * success callback, so a failure at any stage stops the chain and leaves this screen open.
 */
package io.veldetro.software.brilic.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.ui.auth.LoginActivity
import io.veldetro.software.brilic.ui.main.MainActivity
import io.veldetro.software.brilic.utils.BrilicApplication
import io.veldetro.software.brilic.utils.handleHTTPError
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileWriter
import retrofit2.HttpException

class SplashActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        if (intent.hasExtra("user_id")) {
            val userId = intent.extras!!.getInt("object_id")
            Log.d("From notification", "$userId")
        }

        // With no network, a toast is the only feedback and the splash stays open, since nothing
        // here schedules a retry.
        if (BrilicApplication.instance.isNetworkConnected()) {

            // Translations are fetched only when the reachability check emits true; a false result
            // or an error ends the chain here.
            BrilicApplication.instance.isInternetAvailable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ available ->

                    if (available)
                        getTranslations()

                }) {
                    it.printStackTrace()
                }
        } else Toast.makeText(this, "Check your internet connection", Toast.LENGTH_SHORT).show()

    }

    private fun getTranslations() {

        // The request runs on the io scheduler, but observeOn puts the callback on the main
        // thread, so the file write and activity launch below run there.
        BrilicApplication.apiInterface().getAppTranslations()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The whole response body is read into memory as one string.
                val data = it.string()
                // Cache the downloaded translations, replacing any previous copy
                val file = File(cacheDir, "strings.json")
                if (file.exists()) file.delete()
                val writer = FileWriter(file)
                writer.write(data)
                writer.flush()
                writer.close()
                // Strings read before the download, as this screen's own, came from the old copy.
                BrilicApplication.instance.localizator.updateJson()

                // Routing waits until the cache is rewritten so that later screens read the new
                // strings.
                checkLoginStatus()

            }) {

                it.printStackTrace()

                // Only HTTP errors get user feedback; other errors are just printed and the splash
                // stays visible.
                if (it is HttpException) try {
                    handleHTTPError(this, it)
                } catch (e: Exception) {
                    // The toast shows the HTTP exception's message, not the one thrown by
                    // handleHTTPError.
                    Toast.makeText(this, it.localizedMessage, Toast.LENGTH_SHORT).show()
                }
            }


    }

    private fun checkLoginStatus() {
        if (BrilicApplication.instance.isLoggedIn()) {
            refreshToken()
            Log.e("Loghin","Ok")
        }

        else {
            Log.e("Loghin","no")
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

    private fun refreshToken() {

        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Only mobile or Wi-Fi in the CONNECTED state counts, so other transports read as offline;
        // a null NetworkInfo compares unequal and gives false.
        val isConnected: Boolean = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)?.state == NetworkInfo.State.CONNECTED ||
                connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.state == NetworkInfo.State.CONNECTED

        if (isConnected) {

            BrilicApplication.apiInterface().refreshToken()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Stores the refreshed user and its token under the user's id before leaving
                    // the splash.
                    BrilicApplication.user = it.user
                    BrilicApplication.instance.setUserToken(it.token, it.user.id)

                    val intent = Intent(this,MainActivity::class.java)
                    // Notification extras are forwarded to MainActivity; was_liked is passed as
                    // the fixed string "was_liked", not the incoming value.
                    if (this.intent.hasExtra("user_id")){
                        val userId = this.intent.extras!!.getInt("user_id")
                        intent.putExtra("user_id",userId)
                        if (this.intent.hasExtra("was_liked")) {
                            Log.e("Splash",this.intent.getStringExtra("was_liked").toString())
                            intent.putExtra("was_liked","was_liked")
                        }
                    }
                    Log.e("Token","refreshed")
                    startActivity(intent)
                    finish()
                }) {

                    // Any refresh failure signs the user out locally, so the login screen starts
                    // without a stored token.
                    BrilicApplication.instance.deleteUserToken()
                    BrilicApplication.instance.setUserLoggedIn(false)
                    startActivity(Intent(this, LoginActivity::class.java))
                    finish()
                }
        } else {
            // When offline here, the only change is a visible message, with no navigation.
            val noInternetText = findViewById<TextView>(R.id.noInternetText)
            noInternetText.visibility = View.VISIBLE
        }
    }
}
