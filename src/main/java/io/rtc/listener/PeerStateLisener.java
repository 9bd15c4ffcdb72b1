/*
 * Receives peer state changes with the affected channel and buffer, and notice of channel release.
 */
package io.rtc.listener;

import io.rtc.Peer;
import io.rtc.model.ChannelInfo;

import org.webrtc.DataChannel;

public interface PeerStateLisener {
    void onPeerChange(Peer peer, ChannelInfo channelLabel, DataChannel.Buffer buffer) ;
    void onDataChannelRelease(Peer peer, ChannelInfo channelInfo);
}
