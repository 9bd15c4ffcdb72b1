package io.rtc.listener;

/**
 * Reports when the link between id and target opens or closes.
 */
public interface OnPeerConnectListener {
    /**
     * @param id  peer id
     * @param target  peer客户端ID
     */
    void connected(String id, String target);

    /**
     * @param id  peer id
     * @param target  peer客户端ID
     */
    void closed(String id, String target);
}
