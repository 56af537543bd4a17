/*
 * Stand-in for the DragDropSwipeRecyclerView library (com.ernestoyaquello.dragdropswiperecyclerview),
 * which is not served here:
 * an adapter that holds its data set (the very list it is given) and, once set on a
 * DragDropSwipeRecyclerView, drives an androidx ItemTouchHelper over it: touching the view that
 * getViewToTouchToStartDraggingItem returns starts a drag that moves the item in the data set
 * (onItemDragged at each step, onItemDropped on release); a sideways swipe, where canBeSwiped
 * allows, is reported to onItemSwiped and removes nothing by itself.
 */
package com.ernestoyaquello.dragdropswiperecyclerview;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.ernestoyaquello.dragdropswiperecyclerview.listener.OnItemDragListener;
import com.ernestoyaquello.dragdropswiperecyclerview.listener.OnItemSwipeListener;

import java.util.List;

public abstract class DragDropSwipeAdapter<T, U extends DragDropSwipeAdapter.ViewHolder> extends RecyclerView.Adapter<U> {
    private List<T> dataSet;
    private DragDropSwipeRecyclerView recyclerView;
    private ItemTouchHelper itemTouchHelper;

    public DragDropSwipeAdapter(List<T> dataSet) {
        this.dataSet = dataSet;
    }

    public List<T> getDataSet() {
        return dataSet;
    }

    public void setDataSet(List<T> dataSet) {
        this.dataSet = dataSet;
        notifyDataSetChanged();
    }

    public void insertItem(int position, T item) {
        dataSet.add(position, item);
        notifyItemInserted(position);
    }

    public void removeItem(int position) {
        dataSet.remove(position);
        notifyItemRemoved(position);
    }

    protected abstract U getViewHolder(View itemView);

    protected abstract View getViewToTouchToStartDraggingItem(T item, U viewHolder, int position);

    protected abstract boolean canBeSwiped(T item, U viewHolder, int position);

    protected abstract void onBindViewHolder(T item, U viewHolder, int position);

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(final U holder, int position) {
        T item = dataSet.get(position);
        onBindViewHolder(item, holder, position);
        View handle = getViewToTouchToStartDraggingItem(item, holder, position);
        if (handle != null) {
            handle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN && itemTouchHelper != null) {
                        itemTouchHelper.startDrag(holder);
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    void attach(DragDropSwipeRecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        itemTouchHelper = new ItemTouchHelper(new TouchCallback());
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    void detach() {
        itemTouchHelper.attachToRecyclerView(null);
        itemTouchHelper = null;
        recyclerView = null;
    }

    private class TouchCallback extends ItemTouchHelper.Callback {
        private RecyclerView.ViewHolder dragged;
        private int dragStart;

        @SuppressWarnings("unchecked")
        @Override
        public int getMovementFlags(RecyclerView rv, RecyclerView.ViewHolder viewHolder) {
            int position = viewHolder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return 0;
            }
            DragDropSwipeRecyclerView.ListOrientation orientation = recyclerView.orientation;
            int swipeFlags = canBeSwiped(dataSet.get(position), (U) viewHolder, position) ? orientation.swipeFlags : 0;
            return makeMovementFlags(orientation.dragFlags, swipeFlags);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                dragged = viewHolder;
                dragStart = viewHolder.getAdapterPosition();
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            int from = viewHolder.getAdapterPosition();
            int to = target.getAdapterPosition();
            if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) {
                return false;
            }
            T item = dataSet.remove(from);
            dataSet.add(to, item);
            notifyItemMoved(from, to);
            if (recyclerView.dragListener != null) {
                ((OnItemDragListener<T>) recyclerView.dragListener).onItemDragged(from, to, item);
            }
            return true;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            int position = viewHolder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            OnItemSwipeListener.SwipeDirection swipeDirection;
            if (direction == ItemTouchHelper.LEFT) {
                swipeDirection = OnItemSwipeListener.SwipeDirection.RIGHT_TO_LEFT;
            } else if (direction == ItemTouchHelper.RIGHT) {
                swipeDirection = OnItemSwipeListener.SwipeDirection.LEFT_TO_RIGHT;
            } else if (direction == ItemTouchHelper.UP) {
                swipeDirection = OnItemSwipeListener.SwipeDirection.DOWN_TO_UP;
            } else {
                swipeDirection = OnItemSwipeListener.SwipeDirection.UP_TO_DOWN;
            }
            OnItemSwipeListener<T> listener = (OnItemSwipeListener<T>) recyclerView.swipeListener;
            // A listener that returns false, or no listener at all, only gets the row redrawn in
            // place in this stub, and the item stays in the data set; in the library, returning
            // false lets it remove the swiped item from the data set by itself, and only true
            // leaves the data set alone.
            if (listener == null || !listener.onItemSwiped(position, swipeDirection, dataSet.get(position))) {
                // Not handled: the row comes back into place.
                notifyItemChanged(position);
            }
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView rv, RecyclerView.ViewHolder viewHolder,
                                float dX, float dY, int actionState, boolean isCurrentlyActive) {
            super.onChildDraw(c, rv, viewHolder, dX, dY, actionState, isCurrentlyActive);
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && recyclerView.reduceItemAlphaOnSwiping) {
                View itemView = viewHolder.itemView;
                itemView.setAlpha(1f - Math.min(1f, Math.abs(dX) / itemView.getWidth()));
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public void clearView(RecyclerView rv, RecyclerView.ViewHolder viewHolder) {
            super.clearView(rv, viewHolder);
            viewHolder.itemView.setAlpha(1f);
            if (viewHolder == dragged) {
                dragged = null;
                int end = viewHolder.getAdapterPosition();
                if (recyclerView != null && recyclerView.dragListener != null && end != RecyclerView.NO_POSITION) {
                    ((OnItemDragListener<T>) recyclerView.dragListener).onItemDropped(dragStart, end, dataSet.get(end));
                }
            }
        }
    }

    public abstract static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
