/*
 * Holds the process-wide ICE server list that each new Peer reads when building its PeerConnection
 * configuration.
 */
package io.rtc;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.PeerConnection;

public class PeerConfig {

    public static List<PeerConnection.IceServer> iceServers = new ArrayList<>();

    public static List<PeerConnection.IceServer> getIceServers() {
        return iceServers;
    }

    public static void setIceServers(List<PeerConnection.IceServer> iceServers) {
        PeerConfig.iceServers = iceServers;
    }
}
