/*
 * Gates a bottom sheet's dragging behind one flag: each touch and nested-scroll callback of the
 * material BottomSheetBehavior reaches the base class only while swipeable is true, and otherwise
 * reports that it took nothing.
 */
package comm.mxbst.vlmampeql.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * A BottomSheetBehavior whose drags can be turned off: with setSwipeable(false) it takes no touch
 * and no nested scroll, so the sheet stays where it is until swiping is turned on again.
 */
public class MaxLockedBottomSheetBehaviour<V extends View> extends BottomSheetBehavior<V> {

    /**
     * Starts true, so the sheet drags like a plain BottomSheetBehavior until setSwipeable(false)
     * is called.
     */
    private boolean swipeable = true;

    public MaxLockedBottomSheetBehaviour() {
        super();
    }

    /**
     * CoordinatorLayout builds behaviours named in layout XML through this (Context, AttributeSet)
     * constructor, so it must stay.
     */
    public MaxLockedBottomSheetBehaviour(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Takes effect on the next event, so a drag or nested scroll already under way is cut off at
     * its next callback rather than finished.
     */
    public void setSwipeable(boolean swipeable) {
        this.swipeable = swipeable;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull CoordinatorLayout parent, @NonNull V child, @NonNull MotionEvent event) {
        // The && short-circuits, so when locked the base class never sees the event and keeps no
        // drag state from it.
        return swipeable && super.onInterceptTouchEvent(parent, child, event);
    }

    @Override
    public boolean onTouchEvent(@NonNull CoordinatorLayout parent, @NonNull V child, @NonNull MotionEvent event) {
        return swipeable && super.onTouchEvent(parent, child, event);
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child,
                                       @NonNull View directTargetChild, @NonNull View target, int axes, int type) {
        // Returning false here means CoordinatorLayout does not send this behaviour the rest of
        // that nested scroll.
        return swipeable && super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type);
    }

    @Override
    public void onNestedPreScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child, @NonNull View target,
                                  int dx, int dy, @NonNull int[] consumed, int type) {
        // Covers scrolls that began while swipeable and were locked midway: consumed is left
        // untouched, so the scrolling child keeps all of dy.
        if (swipeable) {
            super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
        }
    }

    @Override
    public void onStopNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child, @NonNull View target, int type) {
        // Skipped when locked, so the base class's end-of-scroll handling does not move the sheet
        // to a new state.
        if (swipeable) {
            super.onStopNestedScroll(coordinatorLayout, child, target, type);
        }
    }

    @Override
    public boolean onNestedPreFling(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child, @NonNull View target,
                                    float velocityX, float velocityY) {
        return swipeable && super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY);
    }
}
