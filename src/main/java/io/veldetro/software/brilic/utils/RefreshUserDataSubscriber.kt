package io.veldetro.software.brilic.utils

import android.util.Log
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

/**
 * Told whether the server answers; when it does, the logged-in user's details are fetched again
 * and replace the cached ones.
 */
class RefreshUserDataSubscriber(private val application: BrilicApplication) : Consumer<Boolean> {

    override fun accept(serverReachable: Boolean) {
        if (!serverReachable || !application.isLoggedIn()) return
        BrilicApplication.apiInterface().getCurrentUserDetails()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                BrilicApplication.user = it
            }, {
                Log.e("RefreshUserData", it.message ?: it.toString())
            })
    }
}
