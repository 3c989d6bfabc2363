/*
 * Judges pull gestures only on release. ACTION_DOWN stores the finger's y, and ACTION_UP compares
 * the distance moved with PULL_DISTANCE and asks atTop or atBottom whether the list sits at that
 * end. mRefreshing and mLoading latch after one callback, so a repeated pull is ignored until the
 * owner calls stopRefresh or stopLoadMore. Move events pass to ListView untouched, so scrolling
 * works as usual.
 */
package cn.daltetor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView that reports a pull down past its top as onRefresh and a pull up past its bottom as
 * onLoadMore, each only while enabled, and once until stopRefresh or stopLoadMore.
 */
public class SwipeListView extends ListView {
    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /** How far, in pixels, a pull must go past an end. */
    static final int PULL_DISTANCE = 100;

    IXListViewListener mListener;
    boolean mPullRefreshEnable = true;
    boolean mPullLoadEnable = true;
    boolean mRefreshing;
    boolean mLoading;
    String mRefreshTime;
    float mDownY;

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPullRefreshEnable(boolean enable) {
        mPullRefreshEnable = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        mPullLoadEnable = enable;
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListener = listener;
    }

    public void stopRefresh() {
        mRefreshing = false;
    }

    public void stopLoadMore() {
        mLoading = false;
    }

    public void setRefreshTime(String time) {
        mRefreshTime = time;
    }

    boolean atTop() {
        // The list is at its top when item 0 is shown and its top edge is not above the padding.
        // An empty list also counts as at the top.
        return getFirstVisiblePosition() == 0
                && (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
    }

    boolean atBottom() {
        int last = getChildCount() - 1;
        // The mirror of atTop for the last item. With no children, last is -1 and the list counts
        // as at the bottom.
        return getLastVisiblePosition() >= getCount() - 1
                && (last < 0 || getChildAt(last).getBottom() <= getHeight() - getListPaddingBottom());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                // Positive when the finger moved down. A touch down at y 300 and up at y 450 gives
                // 150, which is past 100, so a refresh fires if the list is at the top.
                float pulled = ev.getY() - mDownY;
                if (mListener != null) {
                    // Refresh is tried first, so one release fires at most one callback.
                    if (pulled > PULL_DISTANCE && mPullRefreshEnable && !mRefreshing && atTop()) {
                        mRefreshing = true;
                        mListener.onRefresh();
                    } else if (-pulled > PULL_DISTANCE && mPullLoadEnable && !mLoading && atBottom()) {
                        mLoading = true;
                        mListener.onLoadMore();
                    }
                }
                break;
        }
        return super.onTouchEvent(ev);
    }
}
