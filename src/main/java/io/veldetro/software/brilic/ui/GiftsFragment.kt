/*
 * Bottom sheet that lists gifts from the API in a three-column grid, keeping only gifts meant for
 * the given user's gender or for both. newInstance puts the user in the arguments bundle, which
 * onViewCreated reads before loading starts. The optional delegate is stored only in a field. The
 * adapter reports taps to this fragment, which forwards them to that delegate and closes the
 * sheet.
 */
package io.veldetro.software.brilic.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.adapter.GiftsAdapter
import io.veldetro.software.brilic.models.Gift
import io.veldetro.software.brilic.models.User
import io.veldetro.software.brilic.utils.BrilicApplication
import io.veldetro.software.brilic.utils.handleHTTPError
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import retrofit2.HttpException

class GiftsFragment : BottomSheetDialogFragment(), GiftsAdapter.GiftsDelegate {
    lateinit var adapter: GiftsAdapter
    var giftsDelegate: GiftsAdapter.GiftsDelegate? = null
    private lateinit var user: User
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_gifts, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = GiftsAdapter(activity!!)
        adapter.delegate = this
        // The user must be present in the arguments, as newInstance supplies it; the filter in
        // getGiftsList reads this field.
        user = arguments!!.getParcelable<User>("user")!!


        requireView().findViewById<RecyclerView>(R.id.giftsList).layoutManager =
            GridLayoutManager(activity!!, 3)
        requireView().findViewById<RecyclerView>(R.id.giftsList).adapter = adapter

        getGiftsList()
    }

    companion object {
        fun newInstance(
            user: User,
            giftsDelegate: GiftsAdapter.GiftsDelegate? = null
        ): GiftsFragment {
            val bundle = Bundle()
            bundle.putParcelable("user", user)
            val fragment = GiftsFragment()
            fragment.arguments = bundle
            fragment.giftsDelegate = giftsDelegate

            return fragment
        }
    }

    private fun getGiftsList() {
        BrilicApplication.apiInterface().getAvailableGifts().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer {
                // The response may arrive after the view is gone; in that case the list and the
                // progress bar are left untouched.
                if (view != null) {
                    adapter.refreshList(it.filter {
                        // The user's own gender must match exactly, while "both" matches in any
                        // case. For a user of "male", gifts marked "male" or "BOTH" stay, but
                        // "Male" is dropped.
                        it.gender == user.gender || it.gender?.toLowerCase() == "both"
                    })
                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                        View.GONE
                }
            }, Consumer {
                it.printStackTrace()
                // Only HTTP errors reach the user. If handleHTTPError throws, a toast with the
                // error's message shows instead; other errors are only logged.
                if (it is HttpException) {
                    try {
                        activity?.let { activity -> handleHTTPError(activity, it) }

                    } catch (e: Exception) {
                        Toast.makeText(activity!!, it.localizedMessage, Toast.LENGTH_SHORT)
                            .show()
                    }
                }
                // The spinner is hidden on failure too, which leaves an empty grid.
                if (view != null) {
                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                        View.GONE
                }
            })
    }

    override fun didTapOnGift(gift: Gift, position: Int) {
        // The tap is forwarded before dismiss; with no delegate set, a tap only closes the sheet.
        giftsDelegate?.didTapOnGift(gift, position)
        dismiss()
    }
}
