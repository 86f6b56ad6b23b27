/*
 * Handles the confirm click of a block-user dialog by asking the API to block the user open in the
 * messaging activity, with the request on an I/O thread and the result on the main thread. Success
 * shows a localized toast; HTTP failures go to the shared error handler, with a toast of the
 * error's message if that handler throws.
 */
package io.veldetro.software.brilic.ui.chat

import android.content.DialogInterface
import android.widget.Toast
import io.veldetro.software.brilic.utils.BrilicApplication
import io.veldetro.software.brilic.utils.handleHTTPError
import io.veldetro.software.brilic.utils.localize
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import retrofit2.HttpException

class BlockUserDialogListener (private val activity: MessagingActivity): DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) {
        BrilicApplication.apiInterface()
            .blockUser(
                activity.userId
            )
            .subscribeOn(
                Schedulers.io()
            )
            .observeOn(
                AndroidSchedulers.mainThread()
            )
            .subscribe(
                Consumer<ResponseBody> {
                    Toast.makeText(activity, localize("block_success"), Toast.LENGTH_SHORT).show()
                    // The body is only closed, never read, so the connection is released.
                    it.close()
                },
                Consumer<Throwable> {
                    it.printStackTrace()
                    // Non-HTTP errors are only printed, with nothing shown to the user.
                    if (it is HttpException) {
                        try {
                            handleHTTPError(activity, it)
                        } catch (e: Exception) {
                            Toast.makeText(activity, it.localizedMessage, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            )
        // Runs as soon as the request is subscribed, so the dialog closes before the server
        // answers.
        di.dismiss()
    }
}
