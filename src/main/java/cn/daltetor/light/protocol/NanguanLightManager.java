/*
 * Holds the lights for one channel type at a time. initNanguangManager picks the mode, its id
 * limit, page count, page size and name suffix, then rebuilds the list with lights numbered from
 * 1. goPage and addPage append further lights so the list covers more pages, and resetLight
 * applies the per-mode default values. changLightId reorders the list, while changLightIdOld
 * exchanges id values.
 */
package cn.daltetor.light.protocol;

import android.content.Context;

import cn.daltetor.light.model.Light;
import cn.daltetor.light.model.LightManager;

import java.util.Collections;

public class NanguanLightManager extends LightManager {
    /**
     * Each page size equals that mode's MAX_ID, so createData fills exactly one page: 512 for
     * mono, 256 for bi, 170 for triple.
     */
    public final static int MONO_PAGE_SIZE = 512;
    public final static int BI_PAGE_SIZE = 256;
    public final static int TRIPLE_PAGE_SIZE = NanGuangProtocol.TRIPLE_CHANNEL_MAX_ID;
    protected int mMaxId;
    protected int mMaxPage;
    String mChannelSuffix;
    int mPageSize;
    int mChannCount;

    public int getPageSize() {
        return mPageSize;
    }

    int mCurrentPage = 1;

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public NanguanLightManager(Context context) {
        super(context, true);
    }

    private int mMode;

    /**
     * Call this before paging. A mode outside the four cases keeps the previous limits, and
     * createData then rebuilds the list with them.
     */
    public void initNanguangManager(int type) {
        setMode(type);
        mCurrentPage = 1;
        switch (getMode()) {
        case NanGuangProtocol.MONO_CHANNEL:
            mMaxId = NanGuangProtocol.MONO_CHANNEL_MAX_ID;
            mMaxPage = NanGuangProtocol.MONO_CHANNEL_MAX_PAGE;
            mPageSize = MONO_PAGE_SIZE;
            mChannelSuffix = NanGuangProtocol.MONO_CHANNEL_SUFFIX;

            break;
        case NanGuangProtocol.TRIPLE_CHANNEL:
            mMaxId = NanGuangProtocol.TRIPLE_CHANNEL_MAX_ID;
            mMaxPage = NanGuangProtocol.TRIPLE_CHANNEL_MAX_PAGE;
            mPageSize = TRIPLE_PAGE_SIZE;
            mChannelSuffix = NanGuangProtocol.TRIPLE_CHANNEL_SUFFIX;
            break;
        case NanGuangProtocol.BI_B_CHANNEL:
            mMaxId = NanGuangProtocol.BI_CHANNEL_MAX_ID;
            mMaxPage = NanGuangProtocol.BI_CHANNEL_MAX_PAGE;
            mPageSize = BI_PAGE_SIZE;
            mChannelSuffix = NanGuangProtocol.BI_B_CHANNEL_SUFFIX;
            break;
        case NanGuangProtocol.BI_A_CHANNEL:
            mMaxId = NanGuangProtocol.BI_CHANNEL_MAX_ID;
            mMaxPage = NanGuangProtocol.BI_CHANNEL_MAX_PAGE;
            mPageSize = BI_PAGE_SIZE;
            mChannelSuffix=NanGuangProtocol.BI_A_CHANNEL_SUFFIX;
            break;
        }
        createData();
    }

    public void createData() {
        // Discards every existing light. For example, Bi mode yields ids 1 to 256.
        mLightList.clear();
        for (int i = 0; i < mMaxId; i++) {
            Light light=new Light();
            light.setId((short) (i+1));
            light.setChannCount(mChannCount);
            light.setMode(getMode());
            resetLight(light);
            mLightList.add(light);
        }
    }

    /***
     * 新增加一页
     * 
     * @param pageid
     *            页id，从1开始编号
     * @return count 新增灯的数量
     */
    public int addPage(int pageid) {
        // Page p gets ids (p-1)*size+1 upward, so bi page 3 adds 513 to 768. Lights are appended
        // whatever the list's current length, and existing ids are not checked.
        for (int i = 0; i < mPageSize; i++) {
            Light light = new Light();
            short id=(short) ((pageid-1)*mPageSize+i+1);
            
            light.setId(id);

            light.setChannCount(mChannCount);
            light.setMode(getMode());
            resetLight(light);
            mLightList.add(light);
        }
        return mPageSize;
    }

    /***
     * @param pageid
     *            页面编号，从1开始编号
     * @return 页面编号，负数为失败
     */
    public int goPage(int pageid) {
        int pageCount = 0;
        // Valid pages are 1 to mMaxPage; anything else returns -1 and changes nothing. Page p
        // needs p*size lights, and gotoPage appends only the missing ones. For example, triple
        // page 2 needs 340, so a list of 170 gains ids 171 to 340. Going back to a lower page adds
        // nothing and keeps the later lights.
        if (pageid > 0 && pageid <= mMaxPage) {
            int to = pageid*mPageSize;
            gotoPage(to, mPageSize);
            mCurrentPage = pageid;
            pageCount = pageid;
        } else {
            pageCount = -1;
        }

        return pageCount;
    }

    protected int gotoPage(int to, int pagesize) {
        int from = mLightList.size();
        for (int i = from; i < to; i++) {
            Light light = new Light();
            light.setChannCount(mChannCount);
            light.setMode(getMode());
            // The id is index+1 as a short. Mono page 64 reaches 32768, which wraps to -32768.
            short id=(short) (i+1);
            light.setId(id);
            resetLight(light);
            mLightList.add(light);
        }
        // Integer division gives the number of full pages; goPage ignores this value.
        return mLightList.size() / (pagesize);
    }
    public void resetAll() {
        for(int i=0;i<mLightList.size();i++)
        {
            Light light=mLightList.get(i);
            resetLight(light);
        }
    }

    /**
     * Brightness 0, power on and the modify flag cleared apply to every mode. Mono keeps its CCT
     * values, while the other modes get fixed defaults.
     */
    public void resetLight(Light light) {
        light.setBrightness((byte) 0);
        light.setPower(true);
        switch (light.getMode()) {
        case NanGuangProtocol.BI_B_CHANNEL:
            light.setCCT((byte) 100);
            break;
        case NanGuangProtocol.TRIPLE_CHANNEL:
            light.setCCT((byte) 100);
            light.setCct5600K((byte) 50);
            break;
        case NanGuangProtocol.BI_A_CHANNEL:
            light.setCCT((byte) 0);
            light.setCct5600K((byte) 0);
            break;
        }
        light.setModify(false);
    }

    public int getMaxPage() {
        return mMaxPage;
    }

    public int getMaxId() {
        return mMaxId;
    }

    public String getChannelSuffix() {
        return mChannelSuffix;
    }
    /***
     * 交换两个灯在列表中的位置
     * @param light
     * @param id
     */
    public void changLightId(Light light, short id){
        if (light.getId() != id) {
            int pos1=this.findIndexById(light.getId());
            if(pos1>=0)
            {
                int pos2=this.findIndexById(id);
                if(pos2>=0)
                {
                    Collections.swap(mLightList, pos1, pos2);
                }
            }
        }

    }
    /***
     * 交换两个灯的id
     * @param light
     * @param id
     */
    public void changLightIdOld(Light light,short id){
        // Exchanges the id values of the two lights and leaves the list order unchanged.
        if (light.getId() != id) {
            Light rlt = findLight(id);
            rlt.setId(light.getId());
            light.setId(id);
        }   
    }
    public int getMode() {
        return mMode;
    }

    public void setMode(int mMode) {
        this.mMode = mMode;
    }

}
