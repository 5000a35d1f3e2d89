/*
 * A Button that calls its listener's onRepeat every 50 ms while it is held down, and calls
 * onRelease when the touch ends. A non-null handler marks a press that is in progress. ACTION_DOWN
 * creates the handler and schedules repeatRunnable, and ACTION_UP or ACTION_CANCEL removes the
 * callback and clears the handler.
 */
package com.quavomex.directcast.common;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public class RepeatButton extends Button implements View.OnClickListener, View.OnTouchListener
{
    public interface OnRepeatListener
    {
        void onRepeat();
        void onRelease();
    }

    /**
     * Reschedules itself every 50 ms until it is removed on ACTION_UP or ACTION_CANCEL. It stops without
     * rescheduling once no listener is set.
     */
    Runnable repeatRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (listener == null)
                return;

            listener.onRepeat();
            handler.postDelayed(this, 50);
        }
    };

    @Override
    public void onClick(View v)
    {}

    @Override
    public boolean onTouch(View v, MotionEvent ev)
    {
        switch (ev.getAction())
        {
        case MotionEvent.ACTION_DOWN:
            // A second ACTION_DOWN while a press is active is consumed and ignored, so only one
            // repeat chain runs at a time.
            if (handler != null)
                return true;
            handler = new Handler();
            // The first onRepeat fires after 50 ms, not right away on touch-down.
            handler.postDelayed(repeatRunnable, 50);
            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // onRelease is called even when no repeat chain is active, for example on an UP that
            // had no recorded DOWN.
            if (listener != null)
                listener.onRelease();
            if (handler == null)
                return true;
            handler.removeCallbacks(repeatRunnable);
            handler = null;
            break;
        }
        // Returning false lets the Button still handle the event for its pressed state and clicks;
        // the early returns of true consume it instead.
        return false;
    }

    public void setListener(OnRepeatListener listener)
    {
        this.listener = listener;
    }

    private OnRepeatListener listener;
    private Handler handler;

    public RepeatButton(Context context)
    {
        super(context);
        // Each constructor registers the button as its own touch listener, which is what makes the
        // repeating work.
        this.setOnTouchListener(this);
    }

    public RepeatButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.setOnTouchListener(this);
    }
    public RepeatButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        this.setOnTouchListener(this);
    }
}
