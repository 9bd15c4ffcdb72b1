/*
 * Tracks transfer tasks by passID in static collections. RegisteredPassID makes a new passID from
 * a random UUID, records it and creates a PeerTask for it. AddTaskToQueue and RemoveTaskForQueue
 * change the task map while holding its lock. isAddTask compares the task count with
 * MAX_TRANSFER_THREAD, and CloseAllPeer releases every task and empties both collections.
 */
package io.rtc.dao;

import io.mitaren.util.LogUtils;
import io.rtc.task.PeerTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * P2P管道管理
 */
public class PeerManager {

    /**
     * isAddTask returns false once the task count reaches this value, so with 15 tasks held none
     * may be added.
     */
    public static final int MAX_TRANSFER_THREAD=15;//最大传输通道数量

    /**
     * The passIDs handed out by RegisteredPassID; only CloseAllPeer removes them, by clearing the
     * list.
     */
    static List<String> passIdList=new ArrayList<>();
    /**
     * Maps passID to task; every write to it happens inside a block synchronized on this map.
     */
    static HashMap<String, PeerTask> peerTaskList=new HashMap<>();

    /**
     * 注册打洞请求
     * @param id 请求id
     * @param target 目标id
     * @return String
     */
    public static String RegisteredPassID(String id, String target) {
        // Stripping the dashes turns the UUID's 36 characters into 32 hex digits.
        String passID = UUID.randomUUID().toString().replace("-", "");

        passIdList.add(passID);
        LogUtils.d("已接收请求并注册PassID"+passID);
        createTask(id, target, passID);

        return passID;
    }

    /**
     * 创建PeerTask
     * @param id 请求id
     * @param target 目标id
     * @param passID  String 通讯的Id
     */
    public static void createTask(String id, String target, String passID) {
        // If a task already exists for the passID it is kept, and no new task is built.
        if(!peerTaskList.containsKey(passID)){
            PeerTask peerTask=new PeerTask(id, target, passID);
            AddTaskToQueue(peerTask);
        }
    }

    /**
     * 添加任务
     * @param task 通讯peer任务
     */
    public static void AddTaskToQueue(final PeerTask task) {
        synchronized (peerTaskList){
            peerTaskList.put(task.getPassID(), task);
            LogUtils.d("添加任务到队列"+peerTaskList.size());
        }
    }

    /**
     * 结束任务
     * @param passID  String 通讯的Id
     */
    public static boolean RemoveTaskForQueue(String passID) {
        synchronized (peerTaskList){
            // Returns false when the passID had no task; closePeer ignores the result.
            if(peerTaskList.containsKey(passID)){
                peerTaskList.remove(passID);
                LogUtils.d("RemoveTaskForQueue:"+peerTaskList.size());
                return true;
            }
            return false;
        }

    }

    /**
     * 关闭所有打洞
     */
    public static void CloseAllPeer() {
        if (passIdList!=null) {
            passIdList.clear();
        }
        synchronized (peerTaskList) {
            if (peerTaskList!=null) {
                // Each task is released under the same lock that is held while the map is cleared,
                // so AddTaskToQueue cannot insert a task between the two steps.
                Iterator<Map.Entry<String, PeerTask>> it = peerTaskList.entrySet().iterator();

                while (it.hasNext()) {
                    Map.Entry<String, PeerTask> item = it.next();
                    PeerTask task = item.getValue();
                    task.Release();
                    task = null;
                }

            }

            if (peerTaskList!=null) {
                peerTaskList.clear();
            }
        }
    }

    /**
     * 获取传输通道的数量
     * @return int
     */
    public static int getTaskCount(){
        if(peerTaskList!=null){
            return peerTaskList.size();
        }
        return 0;
    }

    /**
     * 是否能够继续添加传输任务
     * @return boolean
     */
    public static boolean isAddTask(){
       if(getTaskCount()>=MAX_TRANSFER_THREAD){
           return false;
       }else {
           return true;
       }
    }

    /**
     * 获取通道任务
     * @param passID 通讯的Id
     * @return PeerTask
     */
    public static PeerTask getRdP2pTask(String passID) {
        // Reads without the lock; returns null for an unknown passID and after CloseAllPeer.
        return peerTaskList.get(passID);
    }
}
