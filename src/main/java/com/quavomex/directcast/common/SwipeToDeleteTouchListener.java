/*
 * Lets the user remove ListView rows by swiping them sideways. onTouch finds the row under the
 * finger on down, tracks horizontal movement and velocity, and slides and fades the row while it
 * moves; on up it either animates the row off screen or back into place. Each dismissed row then
 * collapses its height in animateDismiss. Positions are collected in pendingDismisses, and once
 * the last running collapse finishes the callback receives them all at once, highest first, before
 * the rows are restored. The listener from createScrollListener pauses swiping while the list is
 * being dragged.
 */
package com.quavomex.directcast.common;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SwipeToDeleteTouchListener implements View.OnTouchListener {
	
    private int viewWidth = 1; // 1 and not 0 to prevent dividing by zero

    private ListView listView;
    private OnSwipeDeleteListener dismissCallback;

    /**
     * Rows whose height collapse has started; the list is emptied only after the callback fires.
     */
    private List<PendingDismiss> pendingDismisses = new ArrayList<PendingDismiss>();
    /**
     * Number of dismiss animations still running; the batch is delivered when it drops back to 0.
     */
    private int dismissCount = 0;

    /**
     * Thresholds taken from the platform's ViewConfiguration, scaled for screen density.
     */
    private int touchSlop;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    /**
     * Used for both the slide-out and the height collapse.
     */
    private long animationDuration;
    private boolean flingEnabled = true;
    
	/**
	 * Set while disabled or during a list scroll drag; down and move events are then ignored, but
	 * an up still finishes a swipe already under way.
	 */
	private boolean paused;

    /**
     * Remembers a collapsing row with its original height so the view can be restored after the
     * callback.
     */
    class PendingDismiss implements Comparable<PendingDismiss>
    {
        public int position;
        public View view;
        public int height;

        public PendingDismiss(int position, View view, int height) {
            this.position = position;
            this.view = view;
            this.height = height;
        }

        @Override
        public int compareTo(PendingDismiss other)
        {
        	return compareReverse(other);
        }
        
        /**
         * Reversed order puts higher positions first; e.g. 2, 7, 4 sort as 7, 4, 2, so removing
         * rows in that order leaves the lower indices valid.
         */
        public int compareReverse(PendingDismiss other) {
            return other.position - position;
        }
    }

	public SwipeToDeleteTouchListener(ListView listView, OnSwipeDeleteListener dismissCallback) 
    {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        touchSlop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        // Short animation time from the platform resources, in milliseconds.
        animationDuration = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.listView = listView;
        this.dismissCallback = dismissCallback;
    }

	public void setEnabled(boolean enabled)
	{
		paused = !enabled;
	}
	
	public void setFlingEnabled(boolean enabled)
	{
		flingEnabled = enabled;
	}

    /**
     * Attach this to the list: swiping is off while the user drags the list (touch scroll) and
     * back on when the list settles or flings.
     */
    public AbsListView.OnScrollListener createScrollListener() 
    {
        return new AbsListView.OnScrollListener() 
        {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				setEnabled(scrollState != SCROLL_STATE_TOUCH_SCROLL);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
	
			}

        };
    }

    /**
     * Per-gesture state, set on down and cleared on up or cancel.
     */
    private View downView;
    private float downX;
    private int downPosition;
    private VelocityTracker velocityTracker;
    private boolean swiping;

    @Override
    public boolean onTouch(View view, MotionEvent event) 
    {
        boolean retval = false;
        
        // The list may have zero width until it is laid out, so its width is read on each touch
        // until a real value arrives.
        if (viewWidth < 2) {
            viewWidth = listView.getWidth();
        }

        switch (event.getActionMasked()) 
        {
            case MotionEvent.ACTION_DOWN:
	            if (!paused)
	            {
	
	            	// Raw screen coordinates are shifted into list coordinates to match the
	            	// children's hit rectangles.
	            	Rect r = new Rect();
	            	int listViewCoords[] = new int[2];
	            	listView.getLocationOnScreen(listViewCoords);
	            	int x = (int) event.getRawX() - listViewCoords[0];
	            	int y = (int) event.getRawY() - listViewCoords[1];
	            	View child;
	            	int childCount = listView.getChildCount();
	            	for (int i = 0; i < childCount; ++i) 
	            	{
	            	    child = listView.getChildAt(i);
	            	    child.getHitRect(r);
	            	    if (r.contains(x, y)) 
	            	    {
	            	    	downView = child;
	                        break;
	            	    }
	            	}
	
	                // A down outside every row creates no tracker, so the moves and ups of that
	                // gesture are ignored.
	                if (downView != null) {
	                    downX = event.getRawX();
	                    downPosition = listView.getPositionForView(downView);
	                    velocityTracker = VelocityTracker.obtain();
	                    velocityTracker.addMovement(event);
	                }
	                // The event still goes through the list's own handling so taps and presses
	                // keep working, and true is returned so the rest of the gesture arrives here.
	                view.onTouchEvent(event);
	                retval = true;
	            }
	            break;
	
            // A cancelled gesture ends as an up that dismisses nothing: the row goes back.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (velocityTracker != null) 
                {
                    boolean cancelled = event.getActionMasked() == MotionEvent.ACTION_CANCEL;
                    float deltaX = event.getRawX() - downX;
                    velocityTracker.addMovement(event);
                    // The velocity is measured in pixels per second.
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocityX = Math.abs(velocityTracker.getXVelocity());
                    float velocityY = Math.abs(velocityTracker.getYVelocity());
                    boolean dismiss = false;
                    boolean dismissRight = false;
                    // Dragging past half the width dismisses toward the drag side; e.g. with a
                    // 480-pixel list, a 250-pixel drag right dismisses and a 200-pixel drag does
                    // not.
                    if (!cancelled && Math.abs(deltaX) > viewWidth / 2) {
                        dismiss = true;
                        dismissRight = deltaX > 0;
                    } 
                    else if (!cancelled && flingEnabled && minFlingVelocity <= velocityX && velocityX <= maxFlingVelocity && velocityY < velocityX)
                    {
                        // Otherwise a fling that is fast enough and mostly horizontal dismisses in
                        // the direction of the signed velocity.
                        dismiss = true;
                        dismissRight = velocityTracker.getXVelocity() > 0;
                    }
                    if (dismiss) 
                    {
                        // Copies are needed because the fields are cleared below before the
                        // animation ends.
                        final View dismissView = downView;
                        final int downPositionCopy = downPosition;
                        // Counted before the slide starts so the batch waits for this row too.
                        dismissCount++;
                        ViewPropertyAnimator.animate(downView)
                                .translationX(dismissRight ? (float) viewWidth : -viewWidth)
                                .alpha(0f)
                                .setDuration(animationDuration)
                                .setListener(new AnimatorListenerAdapter() 
                                {
                                    @Override
                                    public void onAnimationEnd(Animator animation)
                                    {
                                        animateDismiss(dismissView, downPositionCopy);
                                    }
                                });
                    } 
                    else
                    {
                        // Not dismissed: the row slides back to its place and regains full
                        // opacity.
                        ViewPropertyAnimator.animate(downView)
                        		.translationX(0f)
                                .alpha(1f)
                                .setDuration(animationDuration)
                                .setListener((Animator.AnimatorListener) null);
                    }
                    // The tracker goes back to the pool and all gesture state is cleared, whatever
                    // the outcome.
                    velocityTracker.recycle();
                    velocityTracker = null;
                    downX = 0;
                    downView = null;
                    downPosition = -1;
                    swiping = false;
                }
                break;

            case MotionEvent.ACTION_MOVE:
            {
                // Moves with no tracked row, or while paused, are left to the list.
                if (velocityTracker == null || paused)
                {
                    break;
                }

                velocityTracker.addMovement(event);
                float deltaX = event.getRawX() - downX;
                // Past the touch slop the gesture becomes a swipe; the parent is told not to
                // intercept, and the list gets a cancel event so it drops its pending press or
                // scroll.
                if (Math.abs(deltaX) > touchSlop)
                {
                    swiping = true;
                    listView.requestDisallowInterceptTouchEvent(true);
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                            (event.getActionIndex()
                            << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    listView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }

                if (swiping) {
                    ViewHelper.setTranslationX(downView, deltaX);
                    // Alpha falls twice as fast as the drag and is clamped to 0 through 1; with
                    // width 400, a 100-pixel drag gives 0.5 and 200 or more gives 0.
                    ViewHelper.setAlpha(downView, Math.max(0f, Math.min(1, 1f - 2 * Math.abs(deltaX) / viewWidth)));
                    // Only swipe moves are consumed; moves within the slop still reach the list.
                    retval = true;
                }
                break;
            }
        }
        return retval;
    }

    private void animateDismiss(final View dismissView, final int dismissPosition) 
    {
        final ViewGroup.LayoutParams lp = dismissView.getLayoutParams();
        // The original height is kept so the row can be restored after the callback.
        final int originalHeight = dismissView.getHeight();

        // Shrinks the layout height down to 1 pixel over the same duration.
        ValueAnimator animator = ValueAnimator.ofInt(new int[]{originalHeight, 1}).setDuration(animationDuration);

        animator.addListener(new AnimatorListenerAdapter() 
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                --dismissCount;
                // The batch goes out only when the last running collapse finishes, so overlapping
                // swipes reach the callback in a single call.
                if (dismissCount == 0) {
                    // No active animations, process all pending dismisses.
                    // Sort by descending position
                    Collections.sort(pendingDismisses);

                    int[] dismissPositions = new int[pendingDismisses.size()];
                    // Copies the positions in their sorted order, highest first.
                    for (int i = pendingDismisses.size() - 1; i >= 0; i--)
                    {
                        dismissPositions[i] = pendingDismisses.get(i).position;
                    }
                    // The callback runs before the views are reset, while the collapsed rows are
                    // still 1 pixel high.
                    dismissCallback.onDismiss(listView, dismissPositions);

                    for (PendingDismiss pendingDismiss : pendingDismisses)
                    {
                        // Reset view presentation
                        ViewHelper.setAlpha(pendingDismiss.view, 1f);
                        ViewHelper.setTranslationX(pendingDismiss.view, 0f);
                        ViewGroup.LayoutParams lp = pendingDismiss.view.getLayoutParams();
                        // The height returns to the value saved before the collapse, since the
                        // list can show this view again for another row.
                        lp.height = pendingDismiss.height;
                        pendingDismiss.view.setLayoutParams(lp);
                    }

                    pendingDismisses.clear();
                }
            }
        });

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() 
        {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Each frame writes the animated height into the row's layout params, which lays
                // the row out again.
                lp.height = (Integer) valueAnimator.getAnimatedValue();
                dismissView.setLayoutParams(lp);
            }
        });

        // Queued before the animation starts, so the end listener always finds this row in the
        // list.
        pendingDismisses.add(new PendingDismiss(dismissPosition, dismissView, originalHeight));
        animator.start();
    }

    public interface OnSwipeDeleteListener 
    {
        /**
         * Receives every row dismissed in one batch, highest position first.
         */
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

}
