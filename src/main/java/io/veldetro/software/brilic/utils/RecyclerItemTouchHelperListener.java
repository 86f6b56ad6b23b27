package io.veldetro.software.brilic.utils;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Told when a row of a list is swiped away.
 */
public interface RecyclerItemTouchHelperListener {
    void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position);
}
