/*
 * Pages a list of maps for a SimpleAdapter: getCount reports only the current page's size, and
 * getItem offsets each position by the pages before it into the shared list. Page changes go
 * through a LightPageListener, which receives that same list. goPage, goNextPage and goPrevPage
 * delegate to the listener's gotoPage. The Old variants ask it to append one page through add and
 * track the shown page size themselves. setPageSize and setPageListener must be called before
 * paging, because the count starts at 0 and goPage dereferences the listener.
 */
package cn.daltetor.widget;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * 分页适配器
 */
public class LightPageAdapter extends SimpleAdapter {
    int mPageSize;
    int mCurrentPage;
    int mMaxPage;
    /**
     * This is the count getCount reports. It stays 0 until setPageSize is called, and goPage
     * leaves it unchanged.
     */
    int mCurrentSize;    // 当前分页大小
    int mMaxDataPage;    // 内部有多少数据
    LightPageListener mPageListener;            // 继续page数据回调
    List<? extends Map<String, ?>> mDataSet;

    public void setPageListener(LightPageListener l) {
        this.mPageListener = l;
    }

    public void setPageSize(int maxPage, int pageSize) {
        this.mMaxPage = maxPage;
        this.mPageSize = pageSize;
        this.mCurrentSize = pageSize;
    }

    /**
     * 参照父类的参数说明
     */
    public LightPageAdapter(
            Context context,
            List<? extends Map<String, ?>> data,
            int resource,
            String[] from,
            int[] to) {
        super(context, data, resource, from, to);
        // Holds the same list the superclass displays, so rows the listener adds are reachable
        // through getItem.
        this.mDataSet = data;
        this.mCurrentPage = 1;
        this.mMaxDataPage = 1;
    }

    /**
     * 返回当前分页数据数量
     */
    @Override
    public int getCount() {
        return mCurrentSize;
    }

    /**
     * 返回逻辑位置数据
     */
    @Override
    public Object getItem(int position) {
        if (position < 0) {
            return null;
        }
        //真实的位置编号
        position = (mCurrentPage - 1) * mPageSize + position;
        return mDataSet.get(position);
    }

    public int goPage(int nPage) {
        // Past mMaxPage this returns -1 without calling the listener.
        if (nPage > mMaxPage) {
            return -1;
        }

        mMaxDataPage = this.mPageListener.gotoPage(nPage, mDataSet);
        mCurrentPage = nPage;
        return mMaxDataPage;
    }

    public int goNextPage() {
        return goPage(mCurrentPage + 1);
    }

    public int goPrevPage() {
        // On the first page this returns 1 without calling the listener.
        if (mCurrentPage == 1) return 1;
        return goPage(mCurrentPage - 1);
    }

    /**
     * 分页
     * *
     */
    public int goNextPageOld() {
        if (mCurrentPage != mMaxPage) {
            int realLen;
            // Fetches only when the list holds exactly mCurrentPage full pages, such as 20 rows of
            // size 10 on page 2. Any other size falls through to -1.
            if ((realLen = mDataSet.size()) / mPageSize == mCurrentPage) {
                //TODO 超出当前范围异常
                //应当不会发生
                if (realLen % mPageSize != 0) {
                    return -2;
                }

                int nCount = mPageListener.add(mDataSet, mCurrentPage + 1, mPageSize);
                // A short fill is accepted only for the last page, and success returns the number
                // of rows added.
                if (mCurrentPage + 1 == mMaxPage || nCount == mPageSize) {
                    ++mCurrentPage;
                    mCurrentSize = nCount;
                    return mCurrentSize;
                } else {
                    // 不应该走到这里
                    // 数据没有填充到mPageSize说明不是最后一页
                    return -3;
                }
            }
        }
        return -1;
    }

    /**
     * 返回上一页
     * *
     */
    public int goPrevPageOld() {
        if (mCurrentPage <= 1) {
            return -1;
        }
        --mCurrentPage;
        // Pages before the current one were filled to mPageSize, so the full size is restored.
        mCurrentSize = mPageSize;
        return mCurrentPage;
    }

    /***
     * 填充分页数据的回调函数
     * 外部如要使用分页处理具有分页能力的数据集合，必须实现此类
     *
     */
    public interface LightPageListener {
        /**
         * @param data    数据集
         * @param curPage 当前正在填充的页码
         * @param count   填充多少条数据
         * @return 实际填充的数据条数
         */
        int add(List<? extends Map<String, ?>> data, int curPage, int count);

        int gotoPage(int nPage, List<? extends Map<String, ?>> data);
    }
}
