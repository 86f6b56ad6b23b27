package io.veldetro.software.brilic.ui.widget

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

/**
 * The chat's list manager. Messages are inserted and removed while pages load and the socket
 * delivers, so item changes are laid out directly instead of through predictive animations.
 */
class CustomLayoutManager(context: Context, orientation: Int, reverseLayout: Boolean) :
    LinearLayoutManager(context, orientation, reverseLayout) {

    override fun supportsPredictiveItemAnimations(): Boolean = false
}
