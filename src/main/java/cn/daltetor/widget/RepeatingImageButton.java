/*
 * A press starts a cycle on the view's own message queue. ACTION_DOWN records the start time,
 * resets the count, calls the listener at once and posts mRepeater. mRepeater calls the listener
 * again and reposts itself every mInterval ms until ACTION_UP or ACTION_CANCEL removes it.
 */
package cn.daltetor.widget;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

/**
 * An ImageButton that calls its RepeatListener once when pressed, then every interval while it is
 * held, with the time held and the count of calls so far.
 */
public class RepeatingImageButton extends ImageButton {
    public interface RepeatListener {
        void onRepeat(android.view.View v, long duration, int repeatcount);
    }

    RepeatListener mListener;
    /**
     * Defaults to 500 ms until setRepeatListener sets another interval.
     */
    long mInterval = 500;
    long mStartTime;
    int mRepeatCount;

    final Runnable mRepeater = new Runnable() {
        @Override
        public void run() {
            repeat();
            postDelayed(this, mInterval);
        }
    };

    public RepeatingImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRepeatListener(RepeatListener listener, long interval) {
        mListener = listener;
        mInterval = interval;
    }

    void repeat() {
        if (mListener != null)
            mListener.onRepeat(this, SystemClock.uptimeMillis() - mStartTime, mRepeatCount++);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mStartTime = SystemClock.uptimeMillis();
                mRepeatCount = 0;
                repeat();
                postDelayed(mRepeater, mInterval);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(mRepeater);
                break;
        }
        // The event still goes to ImageButton, so normal click and pressed-state handling carry
        // on.
        return super.onTouchEvent(event);
    }
}
