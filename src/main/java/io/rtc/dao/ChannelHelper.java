/*
 * Keeps the ChannelInfo objects of one id and target pair in a map keyed by label, and tracks how
 * many channels are held against a cap. Callers ask canAddChannel before add. They take an idle
 * channel with getFreeChannel, which marks it WaitFree, and hand it back through
 * setChannelInfoReady, which may release it when the map is over the cap. A ReentrantLock guards
 * the size checks and scans, and some methods also synchronize on the instance. releaseAll
 * releases every channel once and empties the map.
 */
package io.rtc.dao;

import io.mitaren.util.LogUtils;
import io.rtc.model.ChannelInfo;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * P2P通讯管道管理
 */
public class ChannelHelper {
    ConcurrentHashMap<String, ChannelInfo> infoMap;
    String id;
    String target;
    private boolean isRelease = false;

    /**
     * canAddChannel reports true while fewer than this many channels are held, so a map of 19
     * allows one more and a map of 20 allows none.
     */
    public static int MAX_CHANNEL_COUNT = 20;//P2P通讯最高通道数量
    public static int MAX_FREE_CHANNEL_COUNT = 10;

    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Reads the size under the lock so the answer matches the map at that moment; add itself never
     * checks the cap.
     */
    public boolean canAddChannel(){
        lock.lock();
        boolean result = infoMap.size() < MAX_CHANNEL_COUNT;
        LogUtils.d("是否能够增加channel:" + result + " channel.size:" + infoMap.size());
        lock.unlock();
        return result;
    }

    public ChannelHelper(String id, String target) {
        this.id = id;
        this.target = target;
        infoMap = new ConcurrentHashMap<>();
    }

    /**
     * Entries are keyed by label, so adding a channel whose label is already present replaces the
     * earlier one.
     */
    public synchronized ChannelHelper add(ChannelInfo model) {
        lock.lock();
        infoMap.put(model.getLabel(), model);
        System.out.println("ChannelHelper add checkChannelSizeToadd:" + infoMap.size());
        lock.unlock();
        return this;
    }

    public synchronized ChannelInfo get(String label) {
        return infoMap.get(label);
    }

    public ChannelInfo remove(String label) {
        return infoMap.remove(label);

    }

    /**
     * Removes the channel from the map before releasing it, so later lookups of that label return
     * null; an unknown label does nothing.
     */
    public void release(String label) {
        ChannelInfo channelInfo = remove(label);
        if (channelInfo != null) {
            channelInfo.release();
            channelInfo = null;
        }
    }

    /**
     * 获取空闲的管道通讯channel
     * @return ChannelInfo
     */
    public synchronized ChannelInfo getFreeChannel() {
        // The first Ready channel found is switched to WaitFree before it is returned, so a second
        // caller cannot receive the same channel. The map's iteration order decides which one is
        // picked, and the method returns null when none is Ready.
        lock.lock();
        for (ChannelInfo info: infoMap.values()) {
            if (info.getState() == ChannelInfo.State.Ready){
                info.setState(ChannelInfo.State.WaitFree);
                lock.unlock();
                return info;
            }
        }
        lock.unlock();
        return null;
    }

    /**
     * 释放管道，并判断是否移除通道
     * @param label 标签
     */
    public void setChannelInfoReady(String label){
        // An unknown label does nothing; a known channel becomes Ready again and then goes through
        // the cap check.
        ChannelInfo info = get(label);
        if (null != info){
            info.setState(ChannelInfo.State.Ready);
            checkChannelSizeToRemove(info);
        }
    }

    /**
     * 判断管道是移除还公布出去
     * @param info ChannelInfo
     */
    private void checkChannelSizeToRemove(ChannelInfo info) {
        // Any Throwable from the check or the logging is printed and not passed to the caller.
        try {
            lock.lock();

            // 如果管道数量超过MAX_CHANNEL_COUNT，就把当前管道移除
            if (infoMap.size() > MAX_CHANNEL_COUNT) {
                release(info.getLabel());
            }
            // Logs the size and each remaining channel's label and state after the check.
            System.out.println("checkChannelSizeToRemove:" + infoMap.size());
            for (ChannelInfo infoOld: infoMap.values()) {
                System.out.println("checkChannelSizeToRemove:" + infoOld.getLabel() + "  " + infoOld.getState().name());
            }
            lock.unlock();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void releaseAll() {
        try {
            // The isRelease flag is set once and never reset, so only the first call releases the
            // channels and later calls return at once.
            if (isRelease) return;
            isRelease = true;
            lock.lock();
            Collection<ChannelInfo> elements = infoMap.values();

            for (ChannelInfo info : elements) {
                info.release();
                info = null;
            }

            infoMap.clear();
            lock.unlock();
        }catch (Throwable e){
            e.printStackTrace();
        }

    }

    /**
     * True only while at least one channel is held; after releaseAll clears the map it returns
     * false.
     */
    public boolean canUse() {
        return infoMap != null && infoMap.size() > 0;
    }

}
