/*
 * Stand-in for the DragDropSwipeRecyclerView library (com.ernestoyaquello.dragdropswiperecyclerview),
 * which is not served here:
 * told of each step of a drag in a DragDropSwipeRecyclerView and of the drop.
 */
package com.ernestoyaquello.dragdropswiperecyclerview.listener;

public interface OnItemDragListener<T> {

    void onItemDragged(int previousPosition, int newPosition, T item);

    void onItemDropped(int initialPosition, int finalPosition, T item);
}
