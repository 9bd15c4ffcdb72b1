/*
 * Routes every peer event. Peer calls onPeerChange for state changes, channel events and received
 * buffers, and the Dispatcher turns these into listener calls and task callbacks. Tasks sit in one
 * concurrent map keyed by passID and label; createChannelByLabel fills it, and channel release,
 * peer close and onChannelRelease empty it. Text that parses as an SdkRequest command is consumed
 * here and never reaches a task.
 */
package io.rtc;

import io.mitaren.util.StringUtils;
import io.rtc.common._Key;
import io.rtc.dao.PeerHelper;
import io.rtc.listener.ActivatedMsgListener;
import io.rtc.listener.OnPeerConnectListener;
import io.rtc.listener.PingListener;
import io.rtc.model.ChannelInfo;
import io.rtc.model.SdkRequest;
import io.rtc.task.ActivatedTaskImlp;
import io.rtc.task.BaseTask;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;

/**
 * The one router between peers and tasks: a task is bound to the channel of its passID and label.
 * Messages on a channel without a task go to the ActivatedMsgListener; Ping, Pong and the free
 * handshake travel as SdkRequest text and are answered here.
 */
public class Dispatcher {

    private static final Dispatcher instance = new Dispatcher();

    /**
     * One task per channel: a later put for the same passID and label replaces the earlier task.
     */
    private final Map<String, BaseTask> tasks = new ConcurrentHashMap<>();
    /**
     * Holds the passIDs whose connected notice has gone out and whose closed notice has not.
     * Because add and remove report whether the set changed, each notice fires once.
     */
    private final Set<String> connectedPeers = ConcurrentHashMap.newKeySet();
    private ActivatedMsgListener activatedMsgListener;
    private OnPeerConnectListener onPeerConnectListener;
    private PingListener pingListener;

    private Dispatcher() {
    }

    public static Dispatcher getInstance() {
        return instance;
    }

    public void setActivatedMsgListener(ActivatedMsgListener activatedMsgListener) {
        this.activatedMsgListener = activatedMsgListener;
    }

    public void setOnPeerConnectListener(OnPeerConnectListener onPeerConnectListener) {
        this.onPeerConnectListener = onPeerConnectListener;
    }

    public void setPingListener(PingListener pingListener) {
        this.pingListener = pingListener;
    }

    /**
     * For example, passID p1 and label f2 give p1|f2; an empty label gives p1|, the prefix
     * onPeerClosed matches.
     */
    private static String key(String passID, String label) {
        return passID + "|" + label;
    }

    /**
     * Binds the task to its label's channel on the task's peer, and opens the channel. A task with
     * no label is given a free channel of a connected peer.
     * @return the channel, or null when the peer is missing or has no room
     */
    public ChannelInfo createChannelByLabel(BaseTask task, String label) {
        Peer peer = PeerHelper.getPeer(task.getPassID());
        if (peer == null) {
            return null;
        }
        // With no label, the peer must report canUse. Its free file channel is then taken and
        // written back into the task, so a later release builds the same key.
        if (StringUtils.isEmpty(label)) {
            if (!peer.canUse()) {
                return null;
            }
            label = peer.getFreeFileChannel();
            task.setLabel(label);
            tasks.put(key(task.getPassID(), label), task);
            ChannelInfo info = peer.channelHelper.get(label);
            // A reused channel may already be open, and then no open event arrives, so the task is
            // told now; otherwise onPeerChange tells it when the channel opens.
            if (info != null && info.getDataChannel().state() == DataChannel.State.OPEN) {
                open(peer, task, label);
            }
            return info;
        }
        // The task is registered before connect, so a channel event that follows can find it.
        tasks.put(key(task.getPassID(), label), task);
        peer.connect(label);
        return peer.channelHelper == null ? null : peer.channelHelper.get(label);
    }

    private void open(Peer peer, BaseTask task, String label) {
        // This is the form of onReceiveData that carries only the channel, with no file and no
        // text; the example's task records it as read.
        task.onReceiveData(peer.getChannelByLabel(label), null, null);
    }

    public void onPeerChange(Peer peer, ChannelInfo channelInfo, DataChannel.Buffer buffer) {
        Peer.State state = peer.getState();
        // A closing or closed state is handled first, so data that arrives with it never reaches a
        // task.
        if (state == Peer.State.Closing || state == Peer.State.Closed) {
            onPeerClosed(peer);
            return;
        }
        if (state == Peer.State.PeerConnected && connectedPeers.add(peer.getPassID())
                && onPeerConnectListener != null) {
            onPeerConnectListener.connected(peer.getId(), peer.getTarget());
        }
        if (channelInfo == null) {
            return;
        }
        String label = channelInfo.getLabel();
        BaseTask task = tasks.get(key(peer.getPassID(), label));
        // No buffer means a channel event; only an OPEN channel with a bound task is announced.
        if (buffer == null) {
            if (task != null && channelInfo.getDataChannel().state() == DataChannel.State.OPEN) {
                open(peer, task, label);
            }
            return;
        }
        // duplicate reads through a separate position, so the caller's buffer is not consumed;
        // remaining spans position to limit.
        ByteBuffer data = buffer.data.duplicate();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        String text = buffer.binary ? null : new String(bytes, StandardCharsets.UTF_8);
        // Command frames stop here, so tasks never see Ping, Pong or the free handshake.
        if (text != null && onCommand(peer, channelInfo, text)) {
            return;
        }
        // Exactly one of file and text is non-null: binary frames arrive as bytes, text frames as
        // a UTF-8 string.
        byte[] file = buffer.binary ? bytes : null;
        if (task != null) {
            task.onReceiveData(channelInfo, file, text);
        } else if (activatedMsgListener != null) {
            // With no task bound, each message becomes a new ActivatedTaskImlp for the listener.
            // If no listener is set, the message is dropped.
            activatedMsgListener.onReceive(new ActivatedTaskImlp(peer, peer.getChannelByLabel(label), file, text));
        }
    }

    private void onPeerClosed(Peer peer) {
        // closed is reported only for a peer whose connected notice went out.
        if (connectedPeers.remove(peer.getPassID()) && onPeerConnectListener != null) {
            onPeerConnectListener.closed(peer.getId(), peer.getTarget());
        }
        // The trailing separator keeps passID p1 from matching the keys of p10.
        String prefix = key(peer.getPassID(), "");
        for (String key : tasks.keySet()) {
            // Removing from a ConcurrentHashMap while iterating it is allowed. A null from remove
            // means the task is already gone, so each task hears onPeerClosed at most once here.
            BaseTask task = key.startsWith(prefix) ? tasks.remove(key) : null;
            if (task != null) {
                task.onPeerClosed();
            }
        }
    }

    /**
     * Answers the SdkRequest commands; any other text is data.
     */
    private boolean onCommand(Peer peer, ChannelInfo channelInfo, String text) {
        JSONObject request;
        try {
            request = new JSONObject(text);
        } catch (JSONException e) {
            // Text that is not a JSON object is plain data.
            return false;
        }
        String label = request.optString(_Key.data);
        switch (SdkRequest.Cmd.value(request.optString(_Key.cmd))) {
            case Ping:
                // Ping is answered on the same channel with From and To swapped and the same uuid
                // and label.
                send(channelInfo, new SdkRequest.Builder().from(request.optString(_Key.to))
                        .to(request.optString(_Key.from)).uuid(request.optLong(_Key.uuid))
                        .cmd(SdkRequest.Cmd.Pong).data(label).build());
                return true;
            case Pong:
                if (pingListener != null) {
                    pingListener.pong(peer.getId(), peer.getTarget());
                }
                return true;
            case FreeFileChannel:
                PeerHelper.freeChannel(label, peer.getPassID());
                return true;
            case FreeFileChannelAnswer:
                // The far side confirmed the free, so this label's channel is marked ready;
                // P2pExample waits for that Ready state before reusing the channel.
                peer.channelHelper.setChannelInfoReady(label);
                return true;
            default:
                return false;
        }
    }

    private boolean send(ChannelInfo channelInfo, SdkRequest request) {
        DataChannel dataChannel = channelInfo == null ? null : channelInfo.getDataChannel();
        // Returns false when there is no channel; otherwise it returns whatever sendBytes reports.
        return dataChannel != null && dataChannel.sendBytes(request.toString().getBytes(StandardCharsets.UTF_8), false);
    }

    /**
     * Pings the peer of passID over its channel of that label; its Pong reaches the PingListener.
     * @return whether the ping was sent
     */
    public boolean ping(String passID, String label) {
        Peer peer = PeerHelper.getPeer(passID);
        if (peer == null || peer.channelHelper == null) {
            return false;
        }
        return send(peer.channelHelper.get(label), new SdkRequest.Builder().from(peer.getId())
                .to(peer.getTarget()).cmd(SdkRequest.Cmd.Ping).data(label).build());
    }

    /**
     * The channel of a task closed: the task is told.
     */
    public void onDataChannelRelease(Peer peer, ChannelInfo channelInfo) {
        // The binding is removed first, so a later event on this label finds no task.
        BaseTask task = tasks.remove(key(peer.getPassID(), channelInfo.getLabel()));
        if (task != null) {
            task.onPeerClosed();
        }
    }

    /**
     * A task gives up its channel; a FILE task's channel is freed for the next task.
     */
    public void onChannelRelease(BaseTask task) {
        String label = task.getLabel();
        // The two-argument remove succeeds only while this very task is bound, so a late release
        // cannot unbind a newer task on the same channel. A task with no label was never bound.
        if (label == null || !tasks.remove(key(task.getPassID(), label), task)) {
            return;
        }
        Peer peer = PeerHelper.getPeer(task.getPassID());
        // Only a FILE task on a connected peer frees its channel for reuse.
        if (peer != null && peer.getState() == Peer.State.PeerConnected
                && task.getSendType() == BaseTask.SendType.FILE) {
            PeerHelper.freeChannel(label, task.getPassID());
        }
    }
}
