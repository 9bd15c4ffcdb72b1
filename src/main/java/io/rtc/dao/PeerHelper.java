/*
 * Process-wide static registry of Peer objects keyed by passID. creatPeer adds a Peer only when
 * none exists for that passID. The onReceive methods route signaling payloads to the registered
 * Peer. The close and release methods take peers out of the map before releasing them, and
 * closePeer also drops the matching task from PeerManager. Handlers that look up a passID ignore
 * unknown ones, apart from getChannelByLabel.
 */
package io.rtc.dao;

import io.mitaren.util.LogUtils;
import io.mitaren.util.StringUtils;
import io.rtc.Peer;
import io.rtc.model.ChannelInfo;
import io.rtc.util.SimpleLogHelper;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class PeerHelper {

    /**
     * A concurrent map, so entries can be read and removed while other code iterates over it.
     */
    private static ConcurrentHashMap<String, Peer> peerMap = new ConcurrentHashMap<>();

    public static Peer getPeer(String passID){
        return peerMap.get(passID);
    }

    /**
     * Get-or-create: a later call with a passID that is already registered returns the existing
     * Peer and ignores the new id and target.
     */
    public static Peer creatPeer(String id, String target,String passID) {
        LogUtils.d("getPeer："+passID + " id:" + id + " target:" + target);
        Peer peer = peerMap.get(passID);
        if (peer == null) {
            LogUtils.d("正在创建Peer：" + passID);
            peer = new Peer.Builder()
                    .id(id)
                    .target(target)
                    .passID(passID)
                    .build();
            peerMap.put(passID, peer);
        } else {
            LogUtils.d("已经为" + passID + "创建Peer");
        }
        return peer;
    }

    static void onReceiveOffer(String passID, JSONObject payload) {
        LogUtils.d("onReceiveOffer："+ passID);
        Peer peer = peerMap.get(passID);
        // An offer is ignored once the peer is PeerConnected. Otherwise the remote SDP is applied
        // first, because the answer is created against it.
        if (null != peer && peer.getState() != Peer.State.PeerConnected) {
            peer.toReceiveSdp(payload);
            peer.toCreateAnswer();
        }
    }

    static void onReceiveAnswer(String passID, JSONObject payload) {
        LogUtils.d("onReceiveAnswer："+ passID);
        Peer peer = peerMap.get(passID);
        // Answers are applied whatever the peer's state.
        if (null != peer) {
            peer.toReceiveSdp(payload);
        }
    }

    static void onReceiveCandidate(String passID, JSONObject payload) {
        Peer peer = peerMap.get(passID);
        if (null != peer) {
            peer.toReceiveCandidate(payload);
        }
    }

    public static ChannelInfo getChannelByLabel(String label,String passID) {
        // Requires a Peer registered for passID; otherwise getPeer returns null and this call
        // throws NullPointerException.
        return getPeer(passID).getChannelByLabel(label);
    }

    public static void closePeer(String passID) {
        LogUtils.d("closePeer："+ passID);
        // 停止任务
        Peer peer = peerMap.remove(passID);
        PeerManager.RemoveTaskForQueue(passID);

        if (peer != null) {
            peer.release();
            peer = null;
            LogUtils.d("移除后 PeerHelper size："+ passID + "|"+ peerMap.size());
        }

    }

    public static void closeAllPeerByPeer(String passID) {
        try {
            LogUtils.d("关闭当前设备所有Peer by" + passID);
            // Matching peers leave the map as they are released, as in closePeer.
            for (Map.Entry<String, Peer> entry : peerMap.entrySet()) {
                Peer peer = entry.getValue();
                if(peer != null){
                    // remove(key, value) succeeds only if the entry still maps to this peer, so a
                    // peer already taken out by another caller is not released again here.
                    if(passID.equals(peer.getPassID()) && peerMap.remove(entry.getKey(), peer)){
                        peer.release();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void closeAllPeer() {
        try {
            LogUtils.d("关闭当前设备所有Peer");
            for (Map.Entry<String, Peer> entry : peerMap.entrySet()) {
                // The same conditional remove as closeAllPeerByPeer, applied to every entry.
                if(entry.getValue() != null && peerMap.remove(entry.getKey(), entry.getValue())){
                    entry.getValue().release();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 释放P2P直连通道
     * @param passID String 通讯的Id
     */
    public static void makeHoleRelease(String passID) {
        LogUtils.d("makeHoleRelease："+ passID);
        // Works like closePeer but leaves PeerManager's task map untouched.
        Peer peer = peerMap.remove(passID);
        if (peer != null) {
            peer.release();
            peer = null;
        }
    }

    public static boolean hasPeer(String id, String target) {
        String key = StringUtils.createPeerKey(id, target);
        // Matches on the id and target key rather than passID, so it finds a peer for that pair
        // whatever passID it was registered under.
        return peerMap.values().stream().anyMatch(p -> key.equals(StringUtils.createPeerKey(p.getId(), p.getTarget())));
    }

    public static void closeChannel(String label,String passID) {
        Peer peer = peerMap.get(passID);
        if (peer != null) {
            peer.closeDc(label);
            LogUtils.d("移除后 closeChannel size："+ passID + "|"+ peerMap.size());
        }
    }

    public static void freeChannel(String label, String passID) {
        Peer peer = peerMap.get(passID);
        if (peer != null) {
            // Tells the remote side that the labelled channel is free; when no peer is registered
            // it only logs an error.
            peer.notifyRemotePeerFreeChannel(label);
        } else {
            LogUtils.e("peerMap获取Peer异常！");
        }
    }

    public static void releasePeer(){

        // This is a live view of the map that closePeer removes from during the loop;
        // ConcurrentHashMap iterators allow this without ConcurrentModificationException.
        final Collection<Peer> values = peerMap.values();

        for (Peer peer : values){
            SimpleLogHelper.getInstance().log(PeerHelper.class.getSimpleName(),"releasePeer(),passID=" + peer.getPassID());

            closePeer(peer.getPassID());
        }
    }

    public static int peerSize() {
        return peerMap.size();
    }

    public static ConcurrentHashMap<String, Peer> getPeerMap() {
        return peerMap;
    }

}
