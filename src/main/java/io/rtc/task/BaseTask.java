/*
 * Base for one transfer between the local id and a target over a labelled data channel. connect()
 * gets a ChannelInfo from the Dispatcher singleton unless the task is an activity task. sendData
 * writes bytes and waits while the channel's bufferedAmount is above maxBuffer(). onReceiveData
 * sends incoming text to onMessage on a pool thread and binary data to onData on the caller's
 * thread. release and localRelease hand the channel back to the Dispatcher and mark the task
 * Close. Byte counters and first and last timestamps feed realSendDataSize and the kbps getters.
 * State runs Create → Connetted → Close; reTryCon goes back to Create.
 */
package io.rtc.task;

import io.WsPeerManager;
import io.mitaren.util.LogUtils;
import io.rtc.Dispatcher;
import io.rtc.model.ChannelInfo;
import io.rtc.util.SimpleLogHelper;

public abstract class BaseTask {

    /**
     * Buffer limit for non-activity tasks (1 MiB); activity tasks use MAX_BUFFER_SIZE (64 KiB).
     */
    public static final int MAX_BUFFER_SIZE2 = 1024 * 1024;
    public static final int MAX_BUFFER_SIZE = 1024 * 64;

    /**
     * Default timeout of 30,000 ms, applied by the four-argument constructor and returned by
     * connectTimeOut().
     */
    public static final long TIME_OUT = 30 * 1000;
    /**
     * Poll interval of 100 ms while sendData waits for the buffer to drain; the wait log is
     * throttled to once per 80 polls, that is 8,000 ms.
     */
    public static final int SEND_SLEEP_TIME = 100;

    private long recvDataSize = 0;
    /**
     * Counts only bytes sent by non-TEXT tasks; realSendDataSize and getSendKps read it.
     */
    private long sendDataSize = 0;
    private long connectTime = 0;

    private long lastSendTime = 0;
    private long lastRecvTime = 0;

    private long firstSendTime = 0;
    private long firstRecvTime = 0;

    protected String id;
    protected String target;
    protected String label;
    protected long timeout;
    protected ChannelInfo channelInfo;
    private State state;
    /**
     * When true, connect() skips channel creation and maxBuffer() returns the smaller limit.
     */
    boolean isActivity = false;
    SendType sendType;
    private long lastPrintTime = 0;
    protected boolean immCloseChannel = true;
    protected String passID;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public ChannelInfo getChannelInfo() {
        return channelInfo;
    }


    public void setChannelInfo(ChannelInfo channelInfo) {
        this.channelInfo = channelInfo;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getPassID() {
        return passID;
    }

    public void setPassID(String passID) {
        this.passID = passID;
    }

    public void setId(String id) {
        this.id = id;
    }

    public SendType getSendType() {
        return sendType;
    }

    /**
     * TEXT tasks send on any channel state and keep their channel; FILE tasks send only while the
     * channel is Operate and free it on release.
     */
    public void setSendType(SendType sendType) {
        this.sendType = sendType;
    }

    public boolean isActivity() {
        return isActivity;
    }

    public void setActivity(boolean activity) {
        isActivity = activity;
    }

    /**
     * Builds a non-activity task with the default TIME_OUT, then stores passID.
     */
    public BaseTask(String id, String target,String label, String passID) {
        this(id, target, false, label,  TIME_OUT);
        this.passID = passID;
    }

    /**
     * connectTime is taken at construction, not when connect() runs.
     */
    public BaseTask(String id, String target, boolean isActivity, String label,long timeout) {
        this.id = id;
        this.target = target;
        this.timeout = timeout;
        this.isActivity = isActivity;
        this.connectTime = System.currentTimeMillis();
        this.label = label;
        setState(State.Create);
    }

    /**
     * Stores the channel first, then: with both arguments null it calls onRead. Text is passed to
     * onMessage on WsPeerManager's blockingThreadPool, so it may run after onData. Binary data
     * updates the receive counters and calls onData on the calling thread. When both are given,
     * both paths run.
     */
    public void onReceiveData(final ChannelInfo channelInfo, final byte[] data, final String text) {
        this.channelInfo = channelInfo;
        if (data == null && text == null) {
            SimpleLogHelper.getInstance().log("toBaseTask", "onReceiveData:onRead()");
            onRead();
        } else {
            if (text != null) {
                SimpleLogHelper.getInstance().log("toBaseTask", "onReceiveData:onMessage()");
                WsPeerManager.getInstance().blockingThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        onMessage(text);
                    }
                });
            }
            if (data != null) {
                if(firstRecvTime==0){
                    firstRecvTime=System.currentTimeMillis();
                }
                lastRecvTime=System.currentTimeMillis();
                recvDataSize += data.length;
                onData(data);
            }
        }

    }

    /**
     * The channel is returned to the Dispatcher only for FILE tasks, but onError(702, …) is always
     * raised.
     */
    public void onPeerClosed() {
        release();
        onError(702, "与服务器断开连接！");
    }

    public String getId() {
        return id;
    }


    protected abstract void onRead();

    protected abstract void onData(byte[] data);

    protected abstract void onMessage(String data);

    protected abstract void onError(int code, String desc);

    protected void setState(State state) {
        this.state = state;
    }

    public long connectTimeOut() {
        return timeout;
    }

    /**
     * Acts only while no channel is held and the task is not Close. A non-activity task asks the
     * Dispatcher up to twice. The state becomes Connetted even if channelInfo is still null;
     * activity tasks get their channel later through onReceiveData or setChannelInfo.
     */
    public BaseTask connect() {
        if (channelInfo == null && state != State.Close) {
            if (!isActivity) {
                channelInfo = Dispatcher.getInstance().createChannelByLabel(this,label);
                if (channelInfo == null) {
                    channelInfo = Dispatcher.getInstance().createChannelByLabel(this,label);
                }
            }
            setState(State.Connetted);
            return this;
        }
        LogUtils.d("当前" + state + "不可再进行连接！");
        return this;
    }

    public int maxBuffer() {
        if(isActivity){
            return MAX_BUFFER_SIZE;
        }else {
            return MAX_BUFFER_SIZE2;
        }
    }

    /**
     * Bytes counted as sent minus bytes still queued in the channel. For example, sendDataSize
     * 3,000,000 with bufferedAmount 500,000 gives 2,500,000. The result is 0 for a Close task, for
     * a FILE task whose channel is not Operate, or when anything throws, such as a missing
     * channel.
     */
    public long realSendDataSize(){
        try {
            if (state == State.Close) {
                return 0;
            } else if (sendType == SendType.FILE && (channelInfo.getState() != ChannelInfo.State.Operate)) {
                return 0;
            } else {
                return sendDataSize-channelInfo.getDataChannel().bufferedAmount();
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * True only while the channel is Operate and still has queued bytes; any exception yields
     * false.
     */
    public boolean hasBufferedAmount(){
        boolean hasBuffer = false;
        try {
            if (channelInfo != null && channelInfo.getState() == ChannelInfo.State.Operate
                    && channelInfo.getDataChannel().bufferedAmount() >0
            ) {
                hasBuffer = true;
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
        return hasBuffer;
    }

    public boolean sendTextData(byte[] data) {
        return sendData(data, false);
    }

    /**
     * After canSend passes, the loop waits while the channel is Operate and over maxBuffer(). For
     * example, on a non-activity task with 1,100,000 bytes buffered, that is above 1,048,576, so
     * it sleeps 100 ms and checks again. It leaves when the buffer drains, the channel stops being
     * Operate, or the task closes. An interrupt restores the thread's interrupt flag and returns
     * false.
     */
    public boolean sendData(byte[] data, boolean isBinary) {
        try {
            boolean send = canSend();
            if (!send) {
                return false;
            }

            while (state != State.Close) {
                if (channelInfo.getState() == ChannelInfo.State.Operate && channelInfo.getDataChannel().bufferedAmount() > maxBuffer()) {
                    try {
                        long time = System.currentTimeMillis();
                        if ((time - lastPrintTime) > (SEND_SLEEP_TIME * 80)) {
                            lastPrintTime = time;
                            LogUtils.d("PassID:" + getPassID() + "Label:" + getLabel() + "缓冲区过大：" + channelInfo.getDataChannel().bufferedAmount());
                        }
                        Thread.sleep(SEND_SLEEP_TIME);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
            }
            if (state == State.Close) {
                LogUtils.d(label + "任务已结束！");
                return false;
            }

            // TEXT tasks send in any channel state. Any other send type, including an unset one,
            // needs Operate. Only non-TEXT sends add to the counters.
            if (sendType == SendType.TEXT || channelInfo.getState() == ChannelInfo.State.Operate) {
                channelInfo.getDataChannel().sendBytes(data, isBinary);
                if (sendType != SendType.TEXT) {
                    sendDataSize += data.length;
                    if (firstSendTime == 0) {
                        firstSendTime = System.currentTimeMillis();
                    }
                    lastSendTime = System.currentTimeMillis();
                }
                return true;
            } else {
                LogUtils.e(label + " dataChannel已释放！请检查！");
                return false;
            }

        } catch (Exception e) {
            LogUtils.e("发送异常：" + e.getMessage());
            onError(-1, "发送数据异常");
            return false;
        }
    }

    /**
     * FILE tasks read channelInfo's state here, so they need a channel; other send types pass
     * whenever the task is not Close.
     */
    public boolean canSend() {
        if (state == State.Close) {
            LogUtils.d(label + "任务已结束，不需再发送！");
            return false;
        }
        if (sendType == SendType.FILE && (channelInfo.getState() != ChannelInfo.State.Operate)) {
            LogUtils.e(label + "的dataChannel为" + channelInfo.getState() + "状态，并不是准备状态！");
            return false;
        }
        return true;
    }

    /**
     * An interrupt only ends the sleep early and prints the stack trace.
     */
    public void waitTime(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * TEXT tasks keep their channel; only FILE tasks call localRelease.
     */
    public void release() {
        if (sendType == SendType.FILE) {
            localRelease();
        }
    }

    /**
     * The Close check makes repeat calls do nothing. The Dispatcher is notified while the task
     * still holds its channelInfo, and only then is the reference cleared.
     */
    void localRelease() {
        if (state != State.Close) {
            Dispatcher.getInstance().onChannelRelease(this);
            channelInfo = null;
            setState(State.Close);
        }
    }

    /**
     * Releases the channel whatever the send type or state. It then resets to Create, because
     * connect() proceeds only with no channel and a state other than Close.
     */
    public void reTryCon() {
        Dispatcher.getInstance().onChannelRelease(this);
        channelInfo = null;
        setState(BaseTask.State.Create);
        connect();
    }

    public State getState() {
        return state;
    }

    public long getConnectTime() {
        return connectTime;
    }

    public long getSendDataSize() {
        return sendDataSize;
    }

    public long getRecvDataSize() {
        return recvDataSize;
    }

    public long getLastSendTime() {
        return lastSendTime;
    }

    public long getLastRecvTime() {
        return lastRecvTime;
    }
    public long getFirstSendTime() {
        return firstSendTime;
    }

    public long getFirstRecvTime() {
        return firstRecvTime;
    }

    /**
     * Integer KB/s from the first to the last file send. For example, 5,242,880 bytes over 2,000
     * ms: 5,242,880/2,000 = 2,621, ×1,000 = 2,621,000, /1,024 = 2,559. The result is 0 when the
     * span is not positive.
     */
    public long getSendKps(){
        long kps=0;
        try {
            long millis=getLastSendTime()-getFirstSendTime();
            if(millis>0){
                kps=(getSendDataSize() /millis * 1000)/1024;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return kps;
    }
    /**
     * Same calculation over received bytes and receive timestamps.
     */
    public long getRecvKps(){
        long kps=0;
        try {
            long millis=getLastRecvTime()-getFirstRecvTime();
            if(millis>0){
                kps=(getRecvDataSize() /millis * 1000)/1024;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return kps;
    }

    /**
     * 依次为 创建,已连接，已关闭
     */
    public enum State {
        Create, Connetted, Close;
    }

    /**
     * 文本任务不释放dataChannel
     */
    public enum SendType {
        TEXT, FILE
    }
}
