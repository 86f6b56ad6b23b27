/*
 * Lists the users the current user has blocked and lets them unblock one by swiping its row left.
 * onCreate attaches the adapter and an ItemTouchHelper whose callback reports swipes to onSwiped,
 * then loads the list with getBlockedUsers. onSwiped asks for confirmation. Confirming calls
 * unblockUser and drops the row from the adapter, and a failed unblock reloads the whole list from
 * the server.
 */
package io.veldetro.software.brilic.ui.profile

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.adapter.BlockedUsersAdapter
import io.veldetro.software.brilic.utils.BrilicApplication
import io.veldetro.software.brilic.utils.ParentActivity
import io.veldetro.software.brilic.utils.RecyclerItemTouchHelperBlock
import io.veldetro.software.brilic.utils.RecyclerItemTouchHelperListener
import io.veldetro.software.brilic.utils.localize
import io.veldetro.software.brilic.utils.setStatusbarColor
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_blocked_users.*

class BlockedUsersActivity : ParentActivity(),
    RecyclerItemTouchHelperListener {

    // Built when the activity object is constructed. onCreate, onSwiped and both request callbacks
    // all change its contents.
    var blockeduseradapter = BlockedUsersAdapter(this)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setStatusbarColor(this, resources.getColor(R.color.backElementsColor))
        setContentView(R.layout.activity_blocked_users)

        backBtn.setOnClickListener { finish() }

        blockedRecycler.adapter = blockeduseradapter
        blockedRecycler.layoutManager =
            LinearLayoutManager(this,RecyclerView.VERTICAL,false)

        // Drag directions are 0, so rows cannot be moved. Only a left swipe is reported, with this
        // activity as the listener.
        val itemTouchHelper = ItemTouchHelper(
            RecyclerItemTouchHelperBlock(
                0,
                ItemTouchHelper.LEFT,
                this
            )
        )
        itemTouchHelper.attachToRecyclerView(blockedRecycler)
        getBlockedUsers()
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int, position: Int) {

        // Swipes on any other holder type are ignored, and no dialog appears.
        if (viewHolder is BlockedUsersAdapter.ViewHolder) {
            Log.e("Swiper", viewHolder.user.name)
            // A swipe only asks for confirmation. Cancel, or leaving the dialog, calls
            // notifyDataSetChanged so the swiped row is drawn back in place; Unblock removes it.
            val dialog = AlertDialog.Builder(
                this
            )
                .setTitle(localize("Are you sure you want to unblock this User?"))
                .setMessage(localize("Unblock this User?"))
                .setPositiveButton(localize("unblock")) { di, _ ->
                    unblockUser(viewHolder.user.id)
                    // The row is removed at once without waiting for the server. If unblockUser
                    // fails, the error is shown and the list is loaded again.
                    blockeduseradapter.removeUnblockedUser(viewHolder.adapterPosition)
                    di.dismiss()
                }
                .setNegativeButton(localize("Cancel")) { di, _ ->
                    blockeduseradapter.notifyDataSetChanged()
                    di.dismiss()
                }
                .setOnCancelListener { blockeduseradapter.notifyDataSetChanged() }
                .create()

            // Unblock reads viewHolder.adapterPosition when it is pressed, not the position
            // argument given to onSwiped, so the index matches the row's place at that moment.
            dialog.show()
        }
    }

    // Replaces the adapter's items with the server's list. On failure it only logs, so the rows
    // already shown stay as they are.
    fun getBlockedUsers(){
        BrilicApplication.apiInterface().getBlockedUsers()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    blockeduseradapter.refreshItems(it)
                },
                {
                    it.printStackTrace()
                    Log.e("Error Blocked",it.message)
                }
            )
    }

    // Success only logs, since the row was already removed. The reload on failure resets the list
    // to whatever the server returns, which can bring back a row removed while the request was
    // running.
    fun unblockUser(userId: Int){
        BrilicApplication.apiInterface().unblockUser(userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { Log.e("Unblock","done") },
                {
                    it.printStackTrace()
                    Log.e("Error Blocked",it.message)
                    Toast.makeText(this, it.localizedMessage, Toast.LENGTH_SHORT).show()
                    getBlockedUsers()
                }
            )
    }
}
