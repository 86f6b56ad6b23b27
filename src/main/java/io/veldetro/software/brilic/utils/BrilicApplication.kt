/*
 * Sets up process-wide state when the app starts: preferences, a Places client, the Facebook SDK,
 * localization, emoji support and a Retrofit client whose OkHttp layer stamps every request with
 * platform, JSON and stored-token headers. Login state, token, user id and language live in one
 * private SharedPreferences file, and other code reads them through the accessors here and the
 * shared companion fields. An inner lifecycle tracker counts started activities, starting the
 * socket service when the app comes to the foreground and stopping it when the app goes to the
 * background. Notifications are built here from an action string that selects the target screen,
 * text and title. Translations and a server reachability probe run on RxJava's io scheduler, and
 * their results arrive on the main thread.
 */
package io.veldetro.software.brilic.utils

import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.multidex.MultiDexApplication
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.net.PlacesClient
import com.vanniktech.emoji.EmojiManager
import com.vanniktech.emoji.one.EmojiOneProvider
import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.models.FullUserDetail
import io.veldetro.software.brilic.network.ApiInterface
import io.veldetro.software.brilic.ui.NotificationActivity
import io.veldetro.software.brilic.ui.SplashActivity
import io.veldetro.software.brilic.ui.main.MainActivity
import io.veldetro.software.brilic.utils.localization.Localizator
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.functions.Consumer
import android.util.Log
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.jackson.JacksonConverterFactory
import java.io.File
import java.io.FileNotFoundException
import java.io.FileWriter
import java.net.URL
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class BrilicApplication : MultiDexApplication() {

    /**
     * Process-wide state shared by every caller; the lateinit fields throw
     * UninitializedPropertyAccessException if read before onCreate assigns them.
     */
    companion object {
        lateinit var preferences : SharedPreferences
        lateinit var instance: BrilicApplication
            private set

        lateinit var placesClient: PlacesClient
        lateinit var retrofit : Retrofit

        /**
         * Set by AppLifecycleTracker: true once the last started activity stops, false again when
         * one starts.
         */
        var isInBackbround: Boolean = false
        /**
         * In this file it is only ever set to true, when a "was_liked" notification is built.
         */
        var isLike = false
        /**
         * Starts as an empty detail object; onCreate reads its language to choose the date-format
         * locale.
         */
        var user = FullUserDetail()
        /**
         * Null until onCreate builds it, so the lifecycle tracker and startSocketSrvs depend on
         * onCreate having run, which Android guarantees before any activity starts.
         */
        var socketIntent : Intent?= null
        var isSocketStarted = false
        /**
         * Builds a new service proxy on each call from the shared retrofit, so it only works after
         * onCreate has assigned retrofit.
         */
        fun apiInterface(): ApiInterface = retrofit.create(ApiInterface::class.java)

        /**
         * Sign-in options that request the account's email, id and basic profile on top of the
         * default sign-in.
         */
        val googleOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestId()
            .requestProfile()
            .build()!!
    }
    lateinit var localizator: Localizator
    override fun onCreate() {
        super.onCreate()
        // Registering first is harmless: the callbacks only fire when activities start, which
        // happens after this method returns.
        registerActivityLifecycleCallbacks(AppLifecycleTracker())
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        Places.initialize(applicationContext,getString(R.string.google_api_key))
        placesClient = Places.createClient(applicationContext)
        FacebookSdk.sdkInitialize(this.applicationContext);
        AppEventsLogger.activateApp(this);
        // Must come before the localizator line, because appLanguage() reads preferences.
        preferences = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        instance = this
        localizator = Localizator.getInstance(applicationContext,appLanguage())
        EmojiManager.install(EmojiOneProvider())
        val clientBuilder = OkHttpClient.Builder()
        clientBuilder.readTimeout(60, TimeUnit.SECONDS)
        clientBuilder.connectTimeout(60, TimeUnit.SECONDS)
        clientBuilder.writeTimeout(60, TimeUnit.SECONDS)

        // Defers every hostname check to the platform's default verifier.
        clientBuilder.hostnameVerifier(HostnameVerifier { hostname, session ->
            HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
        })
        clientBuilder.addInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                // Rebuilds each request with the extra headers, keeping the original method and
                // body unchanged.
                val originalRequest = chain.request()
                val builder = originalRequest.newBuilder()
                        .addHeader("Platform","android")
                        .addHeader("Accept", "application/json")
                        .method(originalRequest.method, originalRequest.body)

                // Add Authorization header
                val token = userToken

                // The token accessor returns "" when none is stored, and then no Authorization
                // header is sent; otherwise the header reads "Token " followed by the stored
                // value.
                if (!token.isNullOrEmpty())
                    builder.addHeader("Authorization", "Token $token")
                return chain.proceed(builder.build())
            }
        })
        val objectMapper = ObjectMapper()

        try {
            // If the user's language is null, the `!!` throws and the catch falls back to the
            // device locale; both branches parse and format ISO-style timestamps in the device
            // time zone.
            objectMapper.dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale(BrilicApplication.user.language!!.iso))
                .apply { timeZone = Calendar.getInstance().timeZone }
        }catch (e: Throwable){
            objectMapper.dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault())
                .apply { timeZone = Calendar.getInstance().timeZone }
        }



        // The same server_url resource also prefixes notification image paths and the reachability
        // probe, so all three follow a change to it.
        retrofit = Retrofit.Builder()
            .baseUrl(getString(R.string.server_url))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(JacksonConverterFactory.create(objectMapper))
            .client(clientBuilder.build())
            .build()

        // Notification channels only exist from API 26; older versions take sound, lights and
        // vibration from the builder in sendNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        }

        socketIntent = Intent(this,SocketService::class.java)

        // The user refresh runs only when the stored login flag is true.
        if (isLoggedIn())
            refreshUserData()

    }

    /**
     * Two stages: a cheap check for any active network, then the socket probe on the io thread;
     * the single Boolean reaches RefreshUserDataSubscriber on the main thread, and errors only
     * reach the log.
     */
    private fun refreshUserData(){
        if(isNetworkConnected())
            isInternetAvailable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(RefreshUserDataSubscriber(this),refreshUserDataErrorHandler)
    }

    fun isInternetAvailable() : Observable<Boolean>{
        return Observable.create(internetAvailabilitySource)
    }

    /**
     * A non-null active network only means some connection exists, not that the server answers;
     * isInternetAvailable checks that.
     */
    fun isNetworkConnected(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetworkInfo != null
    }

    /**
     * Creating a channel whose ID already exists does not change its importance or sound, so edits
     * to these settings do not reach a channel created by an earlier launch.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel() {
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val channelId = getString(R.string.default_notification_channel_id)
        val channelName = getString(R.string.default_notification_channel_name)
        val channelDescription = getString(R.string.default_notification_channel_description)
        val  importance = NotificationManager.IMPORTANCE_HIGH
        val mChannel = NotificationChannel(channelId,channelName,importance)
        mChannel.description = channelDescription
        mChannel.enableLights(true)
        mChannel.lightColor = Color.YELLOW
        mChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
        )

        mChannel.enableVibration(true)
        mChannel.setShowBadge(true)
        notificationManager.createNotificationChannel(mChannel)
    }

    /**
     * Stores the token and user id together; deleteUserToken removes only the token, leaving the
     * id and the login flag in place.
     */
    fun setUserToken(token: String,userId : Int) {
        preferences.edit().putString("app_token", token).putInt("userId",userId).apply()
    }

    fun deleteUserToken() {
        preferences.edit().remove("app_token").apply()
    }

    /**
     * The language is saved before the download starts, so appLanguage() returns the new value
     * even if the translation fetch fails.
     */
    fun setUserAppLanguage(language : String) {
        preferences.edit().putString("language", language).apply()
        updateTranslations(language)
    }

    /**
     * On success the response body replaces cacheDir/strings.json, the localizator reloads it, and
     * then a system-wide broadcast announces the change; failures are only logged and keep the old
     * file.
     */
    private fun updateTranslations(language: String){
        apiInterface().getAppTranslations(language)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val jsonString = it.string()
                val file = File(cacheDir,"strings.json")
                val fileWriter = FileWriter(file)
                fileWriter.write(jsonString)
                fileWriter.flush()
                fileWriter.close()
                this.localizator.updateJson()
                sendBroadcast(Intent(localizator.ACTION_LANG_CHAGED))

            },translationsErrorHandler)
    }

    /**
     * Returns "en" when no language has been stored.
     */
    fun appLanguage() = preferences.getString("language","en")!!

    val userToken: String?
        get() =  preferences.getString("app_token", "")

    /**
     * Returns -1 when no user id has been stored.
     */
    val userIdd :Int
        get() = preferences.getInt("userId",-1)

    fun setUserLoggedIn(loggedIn : Boolean){
        preferences.edit().putBoolean("is_logged_in",loggedIn).apply()
    }

    /**
     * The flag keeps this method from starting the service twice; the lifecycle tracker starts and
     * stops the service without touching the flag.
     */
    fun startSocketSrvs(){
        if (isLoggedIn() && !isSocketStarted){
            startService(socketIntent)
            isSocketStarted = true
        }
    }
    fun isLoggedIn() = preferences.getBoolean("is_logged_in",false)

    fun sendNotification(
        action: String,
        objectId: Int,
        image: String?,
        message: String = "",
        title: String = "",
        userId: Int = 0
    ) {

        // The chat, like, top and gift actions open MainActivity, "none" opens
        // NotificationActivity, and any other action goes through the splash screen.
        val cls = when(action){
            "message_file","was_liked","action_message","top_finished","gift_received" ->  MainActivity::class.java
            "none" ->  NotificationActivity::class.java
            else ->  SplashActivity::class.java
        }

        val intent = Intent(applicationContext, cls)
        intent.putExtra("object_id", objectId)
        intent.putExtra("action", action)
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target activity instead of
        // stacking a new copy.
        intent.flags =  Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP

        if (action == "was_liked") {
            intent.putExtra("was_liked","was_liked")
            isLike = true
        }
        if (userId != 0) {
            intent.putExtra("user_id",userId)
        }
        // objectId is the request code, so different objects get separate intents, while
        // FLAG_CANCEL_CURRENT replaces an earlier intent for the same id and its extras.
        val pendingIntent = PendingIntent.getActivity(this, objectId, intent, PendingIntent.FLAG_CANCEL_CURRENT)


        // For four actions the message argument is inserted into a localized template; any other
        // action shows the message as given.
        var msg = when(action){
            "message_file" -> String.format(localize("s_sent_an_image"),message)
            "was_liked" -> String.format(localize("s_liked_you"),message)
            "top_finished" -> String.format(localize("top_finished_message"), message)
            "gift_received" -> String.format(localize("s_sent_a_gift"), message)
            else -> message
        }

        // Only the like, top and gift actions get a localized title; every other action uses the
        // title argument.
        var titleTxt = when(action){
            "was_liked" -> localize("new_like")
            "top_finished" -> localize("top_finished")
            "gift_received" -> localize("new_gift")
            else -> title
        }


        try {
            // The download blocks. On the main thread Android throws NetworkOnMainThreadException,
            // which the outer catch swallows, and no notification is posted. A failed download
            // (an I/O error) falls back to the launcher icon.
            val largeIcon = if (image != null)
                try {
                // decodeStream returns null for data it cannot decode, which leaves the
                // notification without a large icon.
                URL(getString(R.string.server_url) + "media/$image").openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e : IOException){
                BitmapFactory.decodeResource(this.resources, R.mipmap.ic_launcher)
            } else
                BitmapFactory.decodeResource(this.resources, R.mipmap.ic_launcher)
             val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            // Posted to the channel created in onCreate; from API 26 that channel's settings
            // replace the builder's vibrate, lights and sound values.
            val notificationBuilder = NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
                .setSmallIcon(R.mipmap.ic_launcher_clean)
                .setLargeIcon(largeIcon)
                .setContentTitle(titleTxt)
                .setAutoCancel(true)
                .setContentText(msg)
                .setVibrate(longArrayOf(3000, 1000))
                .setLights(Color.RED, 3000, 3000)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)

            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // objectId is also the notification id: two notifications for object 42 show as one,
            // and the second replaces the first.
            notificationManager.notify(objectId, notificationBuilder.build())
        }catch (e : Exception){
            e.printStackTrace()
        }
    }

    /**
     * Counts started activities to detect foreground and background; on a switch from A to B, B
     * starts (count 2) before A stops (count 1), so the socket service is not restarted.
     */
    inner class AppLifecycleTracker : Application.ActivityLifecycleCallbacks {
        private var numStarted = 0
        override fun onActivityCreated(p0: Activity, p1: Bundle?) {
        }

        override fun onActivityStarted(p0: Activity) {
            // The first start after the count reaches zero marks the app as in the foreground and
            // starts the socket service for a logged-in user.
            if (numStarted == 0) {
                try {

                    isInBackbround = false
                    if (isLoggedIn()) startService(socketIntent)
                } catch (e: IllegalStateException){
                    e.printStackTrace()
                }
            }
            numStarted++
        }

        override fun onActivityResumed(p0: Activity) {
        }

        override fun onActivityPaused(p0: Activity) {
        }

        override fun onActivityStopped(p0: Activity) {
            --numStarted
            // After the last started activity stops, listeners get a local disconnect broadcast
            // before the service is stopped.
            if (numStarted == 0) {
                isInBackbround = true
                LocalBroadcastManager.getInstance(this@BrilicApplication)
                    .sendBroadcast(Intent("io.veldetro.software.brilic.utils.ACTION_DISCONNECT"))
                stopService(socketIntent)
            }
        }

        override fun onActivitySaveInstanceState(p0: Activity, p1: Bundle) {
        }

        override fun onActivityDestroyed(p0: Activity) {
        }

    }



    private val trustManager: Array<TrustManager>
        get() = arrayOf(object : X509TrustManager {
            // Delegates certificate checks to the platform's default trust store
            private val defaultManager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                .apply { init(null as KeyStore?) }
                .trustManagers.filterIsInstance<X509TrustManager>().first()

            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                defaultManager.checkClientTrusted(chain, authType)
            }

            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                defaultManager.checkServerTrusted(chain, authType)
            }

            override fun getAcceptedIssuers(): Array<X509Certificate> = defaultManager.acceptedIssuers
        })

    @Throws(KeyManagementException::class, NoSuchAlgorithmException::class)
    private fun getSSLSocketFactory(): SSLSocketFactory {
        val sslContext = SSLContext.getInstance("SSL")
        sslContext.init(null, trustManager, SecureRandom())
        return sslContext.socketFactory
    }

    /**
     * Logs the throwable's message, or its toString when the message is null.
     */
    private val refreshUserDataErrorHandler = Consumer<Throwable> { Log.e("RefreshUserData", it.message ?: it.toString()) }

    private val translationsErrorHandler = Consumer<Throwable> { Log.e("Translations", it.message ?: it.toString()) }

    /**
     * Emits whether the server really answers: a connection to its host and port within five
     * seconds.
     */
    private val internetAvailabilitySource = ObservableOnSubscribe<Boolean> { emitter ->
        val server = URL(getString(R.string.server_url))
        // A malformed server_url throws before this try, and Observable.create then delivers that
        // exception to the subscriber's error handler.
        val reachable = try {
            // A URL with no explicit port reports -1, so the scheme default applies, for example
            // 443 for https; `use` closes the socket in every case.
            Socket().use { it.connect(InetSocketAddress(server.host, if (server.port != -1) server.port else server.defaultPort), 5000) }
            true
        } catch (e: IOException) {
            false
        }
        // Exactly one value is emitted before completion, so subscribers receive a single Boolean.
        emitter.onNext(reachable)
        emitter.onComplete()
    }
}
