/*
 * Stand-in for the DragDropSwipeRecyclerView library (com.ernestoyaquello.dragdropswiperecyclerview),
 * which is not served here:
 * a RecyclerView whose DragDropSwipeAdapter gets an androidx ItemTouchHelper when it is set,
 * so its items can be dragged from their handle and swiped sideways; the listeners set here hear
 * of it.
 */
package com.ernestoyaquello.dragdropswiperecyclerview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.ernestoyaquello.dragdropswiperecyclerview.listener.OnItemDragListener;
import com.ernestoyaquello.dragdropswiperecyclerview.listener.OnItemSwipeListener;

public class DragDropSwipeRecyclerView extends RecyclerView {
    ListOrientation orientation = ListOrientation.VERTICAL_LIST_WITH_VERTICAL_DRAGGING;
    boolean reduceItemAlphaOnSwiping = true;
    OnItemSwipeListener<?> swipeListener;
    OnItemDragListener<?> dragListener;

    public DragDropSwipeRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (getAdapter() instanceof DragDropSwipeAdapter) {
            ((DragDropSwipeAdapter<?, ?>) getAdapter()).detach();
        }
        super.setAdapter(adapter);
        if (adapter instanceof DragDropSwipeAdapter) {
            ((DragDropSwipeAdapter<?, ?>) adapter).attach(this);
        }
    }

    public void setOrientation(ListOrientation orientation) {
        this.orientation = orientation;
    }

    public void setReduceItemAlphaOnSwiping(boolean reduceItemAlphaOnSwiping) {
        this.reduceItemAlphaOnSwiping = reduceItemAlphaOnSwiping;
    }

    public void setSwipeListener(OnItemSwipeListener<?> swipeListener) {
        this.swipeListener = swipeListener;
    }

    public void setDragListener(OnItemDragListener<?> dragListener) {
        this.dragListener = dragListener;
    }

    /** The directions an item is dragged and swiped in, as ItemTouchHelper flags. */
    public enum ListOrientation {
        VERTICAL_LIST_WITH_VERTICAL_DRAGGING(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);

        final int dragFlags;
        final int swipeFlags;

        ListOrientation(int dragFlags, int swipeFlags) {
            this.dragFlags = dragFlags;
            this.swipeFlags = swipeFlags;
        }
    }
}
