package io.veldetro.software.brilic.utils

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Even spacing between the cells of a grid. The first headerNum items get no spacing. With
 * singleSpans every item is one cell; otherwise the grid's span lookup gives each item its column and
 * width, so full-width rows (the feed's ad slots) keep the columns after them in line.
 */
class GridSpacingItemDecoration(
    private val spanCount: Int,
    private val spacing: Int,
    private val includeEdge: Boolean,
    private val headerNum: Int,
    private val singleSpans: Boolean
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position < headerNum || position == RecyclerView.NO_POSITION) return
        val lookup = (parent.layoutManager as? GridLayoutManager)?.spanSizeLookup
        val index = position - headerNum
        val column = if (singleSpans || lookup == null) index % spanCount else lookup.getSpanIndex(position, spanCount)
        val span = if (singleSpans || lookup == null) 1 else lookup.getSpanSize(position)
        val row = if (singleSpans || lookup == null) index / spanCount else lookup.getSpanGroupIndex(position, spanCount)
        if (includeEdge) {
            outRect.left = spacing - column * spacing / spanCount
            outRect.right = (column + span) * spacing / spanCount
            if (row == 0) outRect.top = spacing
            outRect.bottom = spacing
        } else {
            outRect.left = column * spacing / spanCount
            outRect.right = spacing - (column + span) * spacing / spanCount
            if (row > 0) outRect.top = spacing
        }
    }
}
