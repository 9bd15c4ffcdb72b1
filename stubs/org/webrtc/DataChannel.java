// Stand-in for the org.webrtc class of this name, handing on to webrtc-java (dev.onvoid.webrtc).
package org.webrtc;

import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelBuffer;
import dev.onvoid.webrtc.RTCDataChannelObserver;
import java.nio.ByteBuffer;

public class DataChannel {
    public static class Init {
        public boolean ordered = true;
    }

    public enum State {
        CONNECTING, OPEN, CLOSING, CLOSED
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    private final RTCDataChannel channel;

    DataChannel(RTCDataChannel channel) {
        this.channel = channel;
    }

    public String label() {
        return channel.getLabel();
    }

    public State state() {
        return State.valueOf(channel.getState().name());
    }

    public long bufferedAmount() {
        return channel.getBufferedAmount();
    }

    public boolean sendBytes(byte[] data, boolean binary) {
        try {
            channel.send(new RTCDataChannelBuffer(ByteBuffer.wrap(data), binary));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // Callbacks arrive on libwebrtc's signalling thread.
    public void registerObserver(Observer observer) {
        channel.registerObserver(new RTCDataChannelObserver() {
            @Override
            public void onBufferedAmountChange(long previousAmount) {
                observer.onBufferedAmountChange(previousAmount);
            }

            @Override
            public void onStateChange() {
                observer.onStateChange();
            }

            @Override
            public void onMessage(RTCDataChannelBuffer buffer) {
                // The native buffer is only valid during this call, so hand on a heap copy.
                ByteBuffer copy = ByteBuffer.allocate(buffer.data.remaining());
                copy.put(buffer.data.duplicate()).flip();
                observer.onMessage(new Buffer(copy, buffer.binary));
            }
        });
    }

    public void unregisterObserver() {
        channel.unregisterObserver();
    }

    public void close() {
        channel.close();
    }

    public void dispose() {
        channel.dispose();
    }
}
