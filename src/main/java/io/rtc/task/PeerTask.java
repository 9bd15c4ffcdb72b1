/*
 * Peer connection that tears itself down if it does not connect in time. The constructor registers
 * a PeerStateLisener that forwards every peer change and channel release to the Dispatcher
 * singleton. It also starts a 15-second one-shot timer. A PeerConnected change cancels the timer;
 * if it fires first, PeerHelper.closePeer(passID) closes the peer. The timer task and the listener
 * share the taskTimeOut and timer fields.
 */
package io.rtc.task;

import io.mitaren.util.LogUtils;
import io.rtc.Dispatcher;
import io.rtc.Peer;
import io.rtc.dao.PeerAction;
import io.rtc.dao.PeerHelper;
import io.rtc.listener.PeerStateLisener;
import io.rtc.model.ChannelInfo;

import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.DataChannel;

public class PeerTask extends PeerAction{
    /**
     * 15,000 ms for the peer to reach PeerConnected.
     */
    public static final long TIMEOUT=15*1000;
    private TimerTask taskTimeOut = null;
    private Timer timer = null;
    private String passID;

    public PeerTask(String id,String target,String passID) {
        super(id, target,passID);
        this.passID = passID;
        registerPeerStateLisener(new PeerStateLisener() {
            @Override
            public void onPeerChange(Peer peer, ChannelInfo channelInfo, DataChannel.Buffer buffer) {
                LogUtils.d("PeerTask onPeerChange:" + peer.getState());
                if (peer.getState() == Peer.State.PeerConnected) {
                    ClearTimeOut();
                }
                if (peer.getState() == Peer.State.Closed) {
                }
                Dispatcher.getInstance().onPeerChange(peer,channelInfo,buffer);
            }

            @Override
            public void onDataChannelRelease(Peer peer, ChannelInfo channelInfo) {
                Dispatcher.getInstance().onDataChannelRelease(peer,channelInfo);
            }
        });
        if (timer == null) {
            timer = new Timer();
        }
        CreatTimeOut();
    }

    /**
     * Cancels the pending task and stops the Timer's thread. Both fields are nulled, so further
     * calls do nothing.
     */
    public void ClearTimeOut() {
        if (taskTimeOut != null) {
            LogUtils.d("取消任务定时器"+":"+passID);
            taskTimeOut.cancel();
            taskTimeOut = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * The taskTimeOut null check stops a second schedule while one is pending; exceptions from
     * schedule are caught and printed.
     */
    public void CreatTimeOut() {
        try {
            if (taskTimeOut == null) {
                taskTimeOut = new TimerTask() {
                    @Override
                    public void run() {
                        // On timeout the peer is closed first, then ClearTimeOut stops the timer.
                        // java.util.Timer allows cancel to be called from inside its own task.
                        PeerHelper.closePeer(passID);
                        ClearTimeOut();
                    }
                };
                timer.schedule(taskTimeOut, TIMEOUT);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


}
