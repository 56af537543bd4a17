/*
 * Stand-in for the DragDropSwipeRecyclerView library (com.ernestoyaquello.dragdropswiperecyclerview),
 * which is not served here:
 * told of each item swiped away in a DragDropSwipeRecyclerView. Returning true says the
 * listener handled the swipe (the list removes nothing by itself); on false the row comes back.
 */
package com.ernestoyaquello.dragdropswiperecyclerview.listener;

public interface OnItemSwipeListener<T> {

    boolean onItemSwiped(int position, SwipeDirection direction, T item);

    enum SwipeDirection {
        RIGHT_TO_LEFT, LEFT_TO_RIGHT, DOWN_TO_UP, UP_TO_DOWN
    }
}
