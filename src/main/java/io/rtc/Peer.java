/*
 * Wraps one WebRTC PeerConnection between a local id and a remote target, keyed by passID, and
 * drives its signalling and data channels. The constructor builds the connection at once through
 * the shared factory. connect or getFreeFileChannel then creates an ordered data channel and an
 * offer. The offer, the answer and each local ICE candidate leave through sendPassMessage to the
 * websocket client. Incoming SDP and candidates arrive through toReceiveSdp and
 * toReceiveCandidate; candidates that come before the remote description wait in pendingCandidates
 * and are replayed from onSetSuccess. State changes, channel events and received buffers go to the
 * registered PeerStateLisener, and release tears down channels and connection on a new thread.
 */
package io.rtc;

import io.WsPeerManager;
import io.mitaren.Content;
import io.mitaren.Mitaren;
import io.mitaren.Request;
import io.mitaren.util.AssistCheck;
import io.mitaren.util.LogUtils;
import io.rtc.dao.ChannelHelper;
import io.rtc.dao.PeerHelper;
import io.rtc.listener.PeerStateLisener;
import io.rtc.model.ChannelInfo;
import io.rtc.model.SdkRequest;
import io.rtc.util.SimpleLogHelper;

import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class Peer implements SdpObserver, PeerConnection.Observer {

    /**
     * Lifecycle of the peer, advanced through setState and in one place directly; connect refuses
     * to start in Begin or PcCreatting, and canUse requires PeerConnected.
     */
    public enum  State {
        Begin("开始创建"),
        PcCreatting("PeerConnection 开始创建"),
        PcCreatted("PeerConnection 创建完成"),
        PeerConnetting("Peer连接中"),
        PeerConnected("Peer连接上"),
        Closing("正在关闭中"),
        Closed("已关闭");

        State(String desc) {
            this.desc = desc;
        }
        private String desc;
    };
    String id;
    String target;
    String passID;
    /**
     * Starts at Begin; the constructor moves it to PcCreatting and, if creation does not throw, to
     * PcCreatted.
     */
    State state = State.Begin;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public State getState() {
        return state;
    }

    /**
     * Empty constraints passed to every createOffer and createAnswer call.
     */
    MediaConstraints mediaConstraints = new MediaConstraints();
    /**
     * Null until toCreatePeerConnect succeeds and again after release disposes it, which is why
     * readers copy it into a local before use.
     */
    PeerConnection connection;
    /**
     * Registry of this peer's data channels by label; release sets it to null, after which closeDc
     * and canUse treat the peer as having no channels.
     */
    ChannelHelper channelHelper;
    /**
     * When null, state changes and received buffers go unreported, and a data channel reaching a
     * non-closing state triggers release.
     */
    private PeerStateLisener peerStateLisener;
    /**
     * Candidate payloads that arrived before any remote description existed; a concurrent queue
     * because pool tasks add to it while the SDP callback drains it.
     */
    private final Queue<JSONObject> pendingCandidates = new ConcurrentLinkedQueue<>();

    /**
     * Reached only through Builder.build; no listener can be registered yet, so the PcCreatting
     * and PcCreatted transitions made here reach nobody.
     */
    Peer(Builder builder) {
        this.id = builder.id;
        this.target = builder.target;
        this.channelHelper = new ChannelHelper(this.id, this.target);
        this.passID = builder.passID;
        setState(State.PcCreatting);
        toCreatePeerConnect();
    }

    /**
     * Guard before direct connection calls; logs a warning and returns false when the connection
     * was never created or has been released.
     */
    private boolean checkConnection() {
        if(null != connection) {
            return true;
        }
        LogUtils.w("PeerConnection 为空！");
        return false;
    }

    /**
     * build requires a non-empty id and target through AssistCheck; passID is not checked, so an
     * unset one is null in every outgoing message.
     */
    public static class Builder {
        String id;
        String target;
        String passID;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder target(String target) {
            this.target = target;
            return this;
        }
        public Builder passID(String passID) {
            this.passID = passID;
            return this;
        }

        public Peer build() {
            AssistCheck.notEmpty(id, "id must not be empty or null! ");
            AssistCheck.notEmpty(target, "target must not be empty or null! ");
            return new Peer(this);
        }

    }

    /**
     * For {@link SdpObserver}.
     * Called on success of Create{Offer,Answer}().
     */
    @Override
    public void onCreateSuccess(SessionDescription sdp) {
        // 把创建的offer或者answer发给到对方
        JSONObject payload = new JSONObject();
        try {
            payload.put("type", sdp.type.canonicalForm());
            payload.put("sdp", sdp.description);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The message Type is the canonical SDP type, so the remote side receives offer or answer,
        // with the same JSON as payload.
        sendPassMessage(sdp.type.canonicalForm(), payload);

        // The local description is set after the send; its completion lands in onSetSuccess, which
        // replays any queued candidates.
        if (checkConnection()){
            connection.setLocalDescription(this, sdp);
        }
    }

    /**
     * For {@link SdpObserver}.
     * Called on success of Set{Local,Remote}Description().
     */
    @Override
    public void onSetSuccess() {
        LogUtils.w("onSetSuccess");
        // Both setLocalDescription and setRemoteDescription end here, so the queue is tried after
        // each; addPendingCandidates does nothing while no remote description exists.
        addPendingCandidates();
    }


    /**
     * For {@link SdpObserver}.
     * Called on error of Create{Offer,Answer}().
     */
    @Override
    public void onCreateFailure(String s) {
        LogUtils.w("onCreateFailure:" + s );
    }
    /**
     * For {@link SdpObserver}.
     * Called on error of Set{Local,Remote}Description().
     */
    @Override
    public void onSetFailure(String s) {
        LogUtils.w("onSetFailure:" + s);
    }
    /**
     * Triggered when the SignalingState changes.
     */
    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        LogUtils.d("PeerConnection onSignalingChange : " + signalingState.name());
    }
    /**
     * Triggered when the IceConnectionState changes.
     */
    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        LogUtils.i("检测远端candidate的状态 : "+ iceConnectionState + "|passID:" + this.passID);

        // COMPLETED alone marks the peer connected here; CHECKING, CONNECTED and DISCONNECTED are
        // only logged.
        if(iceConnectionState == PeerConnection.IceConnectionState.COMPLETED) {
            setState(State.PeerConnected);
        }else if(iceConnectionState == PeerConnection.IceConnectionState.FAILED
                || iceConnectionState == PeerConnection.IceConnectionState.CLOSED ) {
            // FAILED or CLOSED first reports Closed, then closes the whole peer through PeerHelper
            // by passID.
            setState(State.Closed);
            closePeer();
        }
    }
    /**
     * Triggered when the ICE connection receiving status changes.
     */
    @Override
    public void onIceConnectionReceivingChange(boolean b) {
        LogUtils.d("PeerConnection onIceConnectionReceivingChange : "+b);
    }
    /**
     * Triggered when the IceGatheringState changes.
     */
    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        LogUtils.d("检测本地candidate的状态: " + iceGatheringState.name());
    }
    /**
     *
     * New Ice candidate have been found.
     */
    @Override
    public void onIceCandidate(IceCandidate candidate) {
        JSONObject payload = new JSONObject();
        try {
            // Keys label, candidate and id match what toReceiveCandidate reads on the other side,
            // mapping to sdpMLineIndex, sdp and sdpMid.
            payload.put("label", candidate.sdpMLineIndex);
            payload.put("candidate", candidate.sdp);
            payload.put("id", candidate.sdpMid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendPassMessage("candidate",payload);
    }
    /**
     * Called when a group of local Ice candidates have been removed.
     */
    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
        LogUtils.d("PeerConnection onIceCandidatesRemoved: " + iceCandidates.length);
    }
    /**
     * Triggered when media is received on a new stream from the remote peer.
     */
    @Override
    public void onAddStream(MediaStream mediaStream) {

    }
    /**
     * Triggered when the remote peer closes a stream.
     */
    @Override
    public void onRemoveStream(MediaStream mediaStream) {

    }
    /**
     * New data channel has been opened.
     */
    @Override
    public void onDataChannel(DataChannel dataChannel) {
        // A channel opened by the remote side marks this peer as the passive end, which changes
        // how onStateChange and notifyRemotePeerFreeChannel treat its channels.
        isActivity = false;
        LogUtils.d("PeerConnection onDataChannel label:"
                + dataChannel.label() + ", "+ this.id);

        ChannelInfo channelInfo = new ChannelInfo.Builder()
                .label(dataChannel.label())
                .dataChannel(dataChannel)
                .build();

        // Registered before the observer is attached, so the first state change can already find
        // it by label.
        channelHelper.add(channelInfo);

        DataChannel.Observer observer = addObserverByLabel(channelInfo);
        dataChannel.registerObserver(observer);
    }
    /**
     * Triggered when renegotiation is necessary.
     */
    @Override
    public void onRenegotiationNeeded() {
        LogUtils.d("PeerConnection onRenegotiationNeeded ！");
    }
    /**
     * Triggered when a new track is signaled by the remote peer.
     */
    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {

    }

    // dataChanel Observer
    public DataChannel.Observer addObserverByLabel(ChannelInfo channelInfo) {
        return new DataChannel.Observer() {
            @Override
            public void onBufferedAmountChange(long l) {

            }
            @Override
            public void onStateChange() {
                // The channel may be released on another thread while this change is on its way.
                DataChannel dataChannel = channelInfo.getDataChannel();
                if (dataChannel == null) {
                    return;
                }
                LogUtils.d(passID + "->" + id + "->" + target + "->" + channelInfo.getLabel() + " 数据通道 " + dataChannel.state() + " & peer.state "+ state);
                // A closing or closed channel is released from the helper and reported through
                // onDataChannelRelease; any other state is taken as a working connection.
                if(dataChannel.state() == DataChannel.State.CLOSING
                        ||dataChannel.state() == DataChannel.State.CLOSED){
                    closeDc(channelInfo.getLabel());
                    if (peerStateLisener != null) {
                        peerStateLisener.onDataChannelRelease(Peer.this, channelInfo);
                    }
                }else {
                    // Set directly rather than through setState, so this transition sends no
                    // state-only notification; the listener hears of it through the channel event
                    // below instead.
                    state = State.PeerConnected;
                    if (null == peerStateLisener) {
                        // release 和open连接时就发生onStateChange状态变化
                        release();
                    } else {
                        LogUtils.d(passID + " 打洞成功");
                        // 被动连接时先将channel置为就绪
                        if(!isActivity) {
                            channelInfo.setState(ChannelInfo.State.Ready);
                        }
                        peerStateLisener.onPeerChange(Peer.this, channelInfo, null);
                    }
                }
            }

            @Override
            public void onMessage(DataChannel.Buffer buffer) {

                // Each received buffer goes to the listener together with its channel; with no
                // listener it is dropped.
                if(peerStateLisener!= null) {
                    peerStateLisener.onPeerChange(Peer.this, channelInfo, buffer);
                }
            }
        };
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof  Peer) {
            Peer p = (Peer)obj;
            if(id.equals(p.id)&&target.equals(p.target)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Proceeds only once a connection exists and the state is past PcCreatting; for example a peer
     * whose creation threw stays in PcCreatting and only logs the refusal. Returns this for
     * chaining.
     */
    Peer connect(String label) {
        if(connection != null && state != State.Begin
                && state != State.PcCreatting ) {
            toConnect(label);
        }else {
            LogUtils.w("PEER_MSG_CONNECT " + state.name() + "不可以进行连接！");
        }
        return this;
    }

    /**
     * Every transition is logged and, with a listener, reported with a null channel and buffer,
     * which sets it apart from channel events.
     */
    void setState(State state) {
        this.state = state;
        LogUtils.d("Peer状态：" + state.name());

        if(peerStateLisener != null) {
            peerStateLisener.onPeerChange(this, null, null);
        }
    }

    public void toReceiveCandidate(JSONObject payload) {
        // Runs on the manager's blocking pool, so the caller returns before the candidate is
        // applied or queued.
        WsPeerManager.getInstance().blockingThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // release() may have disposed the connection and cleared the field meanwhile.
                PeerConnection connection = Peer.this.connection;
                if (connection == null) {
                    return;
                }
                SimpleLogHelper.getInstance().log("PeerConnection", "toReceiveCandidate:" + (connection.getRemoteDescription() != null));
                try {
                    // A candidate that arrives before the remote description is set waits for it.
                    if(connection.getRemoteDescription() != null ) {
                        // Field names mirror what onIceCandidate sends; a missing key yields an
                        // empty string or 0 from optString and optInt.
                        IceCandidate candidate = new IceCandidate(
                                payload.optString("id"),
                                payload.optInt("label"),
                                payload.optString("candidate")
                        );
                        connection.addIceCandidate(candidate);
                    } else {
                        pendingCandidates.add(payload);
                        addPendingCandidates(); // the description may have been set meanwhile
                    }
                } catch (Throwable e) {
                    e.printStackTrace();

                }
            }
        });
    }

    /**
     * Hands on the candidates that waited, once the remote description is set.
     */
    private void addPendingCandidates() {
        // The field is read once so a concurrent release cannot turn it null between the checks
        // below.
        PeerConnection connection = this.connection;
        JSONObject payload;
        while (connection != null && connection.getRemoteDescription() != null
                && (payload = pendingCandidates.poll()) != null) {
            // Each polled payload is resubmitted as a new pool task; the loop checks the remote
            // description before polling, so nothing is taken while it would only be queued again.
            toReceiveCandidate(payload);
        }
    }

    /**
     * Success arrives in onCreateSuccess, which sends the answer to target and sets it as the
     * local description; failure is only logged by onCreateFailure.
     */
    public void toCreateAnswer() {
        SimpleLogHelper.getInstance().log("PeerConnection", "createAnswer:");
        if(checkConnection()) {
            this.connection.createAnswer(this, mediaConstraints);
        }
    }

    public void toReceiveSdp(JSONObject payload) {
        SimpleLogHelper.getInstance().log("PeerConnection", "toReceiveSdp:");
       if(checkConnection()) {
           try {
               // fromCanonicalForm maps the Type string back to an SDP type; an unrecognized type
               // throws, is caught below and leaves the description unset.
               SessionDescription.Type incomeType = SessionDescription.Type.fromCanonicalForm(payload.optString("type"));
               String incomeSdp = payload.optString("sdp");
               SessionDescription sdp = new SessionDescription(incomeType, incomeSdp);
               // Completion reaches onSetSuccess, which drains the candidates queued while no
               // remote description existed.
               connection.setRemoteDescription(this, sdp);
           } catch ( Throwable e) {
               e.printStackTrace();
           }
       }
    }

    /**
     * Wraps the payload as Type, payload and PassId and enqueues it from id to target as Peer
     * content on the websocket client.
     */
    private void sendPassMessage(String type, JSONObject payload) {
        JSONObject object = new JSONObject();
        try {
            object.put("Type", type);
            object.put("payload", payload);
            object.put("PassId", passID);
        } catch (JSONException e) {
            e.printStackTrace();

        }
        Request request = new Request.Builder()
                .from(id)
                .to(target)
                .reqrpc(new Content.Builder(Content.ReceiveType.Peer).body(object).build())
                .build();
        Mitaren.wsClientSendDataEnqueue(request, null);
    }

    private void toConnect( String label ) {
        // An existing channel with this label is reused: it is marked Ready and reported to the
        // listener with no new negotiation.
        ChannelInfo channelInfo = channelHelper.get(label);
        if (channelInfo != null) {
            if (peerStateLisener != null) {
                channelInfo
                        .setState(ChannelInfo.State.Ready);
                peerStateLisener
                        .onPeerChange(this, channelInfo, null);
            }
            return;
        }
        // Otherwise the peer moves to PeerConnetting and negotiates a new channel, unless the
        // helper reports it has no room.
        setState(State.PeerConnetting);
        if(checkConnection()) {
            try {
                if(channelHelper.canAddChannel()) {
                    createOffer( label );
                } else {
                    LogUtils.d("Channel队列已满,不允许继续添加");
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Creates and registers an ordered channel the same way createOffer does, but starts no offer.
     */
    private void createChannel(String label) {
        DataChannel.Init init = new DataChannel.Init();
        init.ordered = true;
        DataChannel dc = connection.createDataChannel(label,init);
        if(dc == null) {
            SimpleLogHelper.getInstance().log("Peer", "DataChannel 创建的时候出现空！");
            return;
        }
        ChannelInfo channelInfo = new ChannelInfo.Builder()
                .dataChannel(dc)
                .label(label)
                .build();
        DataChannel.Observer observer = addObserverByLabel(channelInfo);
        channelHelper.add(channelInfo);
        dc.registerObserver(observer);
    }
    // 创建数据通道后发起offer
    private void createOffer( String label ) {
        DataChannel.Init init = new DataChannel.Init();
        // Ordered delivery keeps messages on the channel in send order.
        init.ordered = true;
        DataChannel dc = connection.createDataChannel(label,init);
        if(dc == null) {
            SimpleLogHelper.getInstance().log("Peer", "DataChannel 创建的时候出现空！");
            return;
        }
        ChannelInfo channelInfo = new ChannelInfo.Builder()
                .dataChannel(dc)
                .label(label)
                .build();
        DataChannel.Observer observer = addObserverByLabel(channelInfo);
        channelHelper.add(channelInfo);
        dc.registerObserver(observer);
        // The offer is created after the channel exists so its SDP carries the data channel; the
        // result goes to onCreateSuccess.
        connection.createOffer(this, mediaConstraints);
    }
    private void toCreatePeerConnect() {
        // 创建PeerConnection
        SimpleLogHelper.getInstance().log("PeerConnection", "toCreatePeerConnect:");
        try {
            // ICE servers are read from PeerConfig when the peer is built.
            PeerConnection.RTCConfiguration rtcConfiguration = new PeerConnection.RTCConfiguration(PeerConfig.getIceServers());
            LogUtils.d("connection start:"  + connection);
            // This Peer is the observer, so every ICE, signalling and data channel callback comes
            // back to the methods above.
            connection = Rtc.getInstance().getFactory()
                    .createPeerConnection(rtcConfiguration,this);
            LogUtils.d("connection end:"  + connection);
            // Reached only when creation did not throw; on failure the state stays PcCreatting,
            // which connect refuses.
            setState(State.PcCreatted);
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
    * 关闭整个Peer的连接
    * */
    void closePeer() {
        // Closing is delegated to PeerHelper by passID rather than done on this instance.
        PeerHelper.closePeer(this.passID);
    }

    public void release() {
        // Closing is set at once on the caller's thread, while channel release, map removal and
        // dispose run on a new thread, so the connection may still exist when this returns.
        setState(State.Closing);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(connection == null) {
                        return;
                    }
                    // Locking on the connection serializes release threads that reach it before it
                    // is cleared; the inner null checks then keep a later one from releasing
                    // twice.
                    synchronized (Peer.this.connection) {
                        if (channelHelper != null) {
                            channelHelper.releaseAll();
                            channelHelper = null;
                        }
                        // PeerHelper stops mapping passID to this peer before the connection is
                        // disposed.
                        PeerHelper.getPeerMap().remove(passID);
                        if (connection != null) {
                            connection.dispose();
                            connection = null;
                            LogUtils.d("释放 peer dispose:" + passID);
                        }
                    }
                }catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void closeDc(String label) {
        if(channelHelper != null) {
            channelHelper.release(label);
        }
    }

    boolean canUse() {
        // True only when connected, not yet released and the helper still has room for another
        // channel.
        return state == State.PeerConnected &&
                channelHelper != null &&
                channelHelper.canAddChannel();
    }

    /**
     * true 为主动连接, false 为被动连接
     * */
    boolean isActivity = true;

    /**
     * 用于获取空闲的Channel
     * */
    String getFreeFileChannel() {
        String label ;
        ChannelInfo channelInfo = channelHelper.getFreeChannel();
        // 创建标签
        if(channelInfo == null ) {
            // With no free channel a random UUID label is returned while connect starts
            // negotiating it, so the caller learns it is ready later through the listener.
            label = UUID.randomUUID().toString();
            connect(label);
        }else {
            // A free channel's label is returned and its registered entry is reported to the
            // listener at once.
            label = channelInfo.getLabel();
            ChannelInfo registeredChannel = channelHelper.get(label);
            // 通知监听者空闲channel可用
            if(peerStateLisener != null && registeredChannel != null ) {
                LogUtils.d("FILE_FREE_CHANNEL_BACK " + registeredChannel.getState() +" "+ registeredChannel.getLabel());
                peerStateLisener.onPeerChange(this, registeredChannel, null);
            }
        }
        return label;
    }

    public ChannelInfo getChannelByLabel(String label) {
        ChannelInfo channelInfo = channelHelper.get(label);
        if(channelInfo != null) {
            LogUtils.d(label +" 获取之前状态为" + channelInfo.getState().name() + ", isActivity：" + isActivity);
            // Looking a channel up also claims it: its state becomes Operate, which
            // notifyRemotePeerFreeChannel later requires before freeing it.
            channelInfo.setState(ChannelInfo.State.Operate);
        }
        return channelInfo;
    }

    public void notifyRemotePeerFreeChannel(String label) {
        ChannelInfo channelInfo  = channelHelper.get(label);
        // Only a channel in Operate is freed; the active side moves it to WaitFree and sends
        // FreeFileChannel, while the passive side marks it Ready at once and replies with
        // FreeFileChannelAnswer.
        if(channelInfo!= null && channelInfo.getState() == ChannelInfo.State.Operate) {
            // 说明是主动连接
            if(isActivity) {
                // 只有主动连接的时候才会通知被动连接去进行设置
                channelInfo.setState(ChannelInfo.State.WaitFree);
                notifyRemoteFreeWithText(label);
            }else {
                // 被动连接接收到销毁消息,则直接设置为ready
                channelHelper.setChannelInfoReady(label);
                notifyRemoteFreeAnswerWithText(label);
            }
        }

    }

    private void notifyRemoteFreeAnswerWithText(String label) {
        toNotifyRemoteFree(label, SdkRequest.Cmd.FreeFileChannelAnswer);
    }

    private void notifyRemoteFreeWithText(String label) {
        toNotifyRemoteFree(label, SdkRequest.Cmd.FreeFileChannel);
    }

    private void toNotifyRemoteFree(String label, SdkRequest.Cmd cmd) {
        // 通知对方进行置为ready
        ChannelInfo channelInfo = channelHelper.get(label);
        if(channelInfo != null && channelInfo.getDataChannel() != null) {
            SdkRequest sdkRequest = new SdkRequest.Builder()
                    .from(this.id)
                    .to(this.target)
                    .cmd(cmd)
                    .data(label)
                    .build();
            String clientMsg = sdkRequest.toString();
            // The request goes as a binary frame over the channel being freed, not over the
            // websocket, using the platform default charset.
            channelInfo.getDataChannel().sendBytes(clientMsg.getBytes(), false);
            LogUtils.d("通知远程" + label + "进行释放，isActivity：" + isActivity + ", cmd: " + cmd);
        }
    }

    /**
     *   Peer设置监听
     *   @param peerStateLisener 状态监听
    */
    public void registerPeerStateLisener(PeerStateLisener peerStateLisener) {
        // Replaces any previous listener; only one is held.
        this.peerStateLisener = peerStateLisener;
    }

    public String checkState() {
        // Returns the enum constant name, for example PeerConnected.
        return this.state.name();
    }
}
