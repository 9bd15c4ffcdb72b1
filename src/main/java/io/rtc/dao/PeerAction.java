/*
 * Abstract base for one transfer, holding its id, target and passID and the Peer used for it. The
 * Peer comes from PeerHelper.creatPeer, which reuses any Peer already registered under the same
 * passID. Subclasses update the package-visible byte counters that the getters expose. Release
 * releases the peer and drops the reference, so getPeer returns null afterwards.
 */
package io.rtc.dao;

import io.rtc.Peer;
import io.rtc.listener.PeerStateLisener;

public abstract class PeerAction {

    long sendDataSize = 0;//已经发送的文件大小
    long recvDataSize = 0 ;//已经接收的文件大小
    private Peer peer;
    private String id;
    private String target;
    private String passID;

    public PeerAction(String id, String target, String passID) {
        this.id = id;
        this.target = target;
        this.passID = passID;

        // Two actions built with the same passID share one Peer object.
        peer = PeerHelper.creatPeer(id, target, passID);

    }

    public void registerPeerStateLisener(PeerStateLisener peerStateLisener){
        peer.registerPeerStateLisener(peerStateLisener);
    }

    public Peer getPeer() {
        return peer;
    }

    public void setPeer(Peer peer) {
        this.peer = peer;
    }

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

    /**
     * 已经发送文件大小
     * @return long
     */
    public long getSendDataSize() {
        return sendDataSize;
    }

    /**
     * 已经接收文件大小
     * @return long
     */
    public long getRecvDataSize() {
        return recvDataSize;
    }

    /**
     * 活动的Peer的数量
     * @return int
     */
    public int getActivePeerCount(){
        // Counts every Peer in PeerHelper's shared static map, not only this action's.
        return PeerHelper.getPeerMap().size();
    }

    /**
     * Names for data message kinds, separate from the signaling types in _Key.
     */
    public static class MessageType {
        public static final String VerifyData = "VerifyData";
        public static final String VerifyResult = "VerifyResult";
        public static final String DataEnd = "DataEnd";
    }

    public void Release(){
        // A second call does nothing, because the field is null after the first.
        if (peer != null){
            peer.release();
            peer = null;
        }
    }

}
