package io.rtc.task;

import io.rtc.Peer;
import io.rtc.model.ChannelInfo;

import org.webrtc.DataChannel;

/**
 * Fixed snapshot of one received message, handed out as an IActivatedTask. Id, target and passID
 * come from the Peer, the label comes from the ChannelInfo, and the text and bytes are set once in
 * the constructor.
 */
public class ActivatedTaskImlp implements IActivatedTask {
    private final Peer peer;
    private final ChannelInfo channelInfo;
    private final DataChannel dataChannel;
    private String data = "";
    private byte[] file;

    /**
     * channelInfo must be non-null, because the constructor reads its DataChannel at once; text
     * may be null, which overwrites the "" default.
     */
    public ActivatedTaskImlp(Peer peer, ChannelInfo channelInfo, byte[] file, String text) {
        this.peer = peer;
        this.channelInfo = channelInfo;
        this.dataChannel = channelInfo.getDataChannel();
        this.data = text;
        this.file = file;
    }

    @Override
    public String getId() {
        // Returns "" rather than null when there is no peer; getTarget and getLabel follow the
        // same rule.
        return peer != null ? peer.getId() : "";
    }

    @Override
    public String getTarget() {
        return peer != null ? peer.getTarget() : "";
    }

    @Override
    public String getLabel() {
        return channelInfo != null ? channelInfo.getLabel() : "";
    }

    @Override
    public String getData() {
        return data;
    }

    @Override
    public byte[] getFile() {
        return file;
    }

    @Override
    public String getPassId() {
        return peer.getPassID();
    }

}
