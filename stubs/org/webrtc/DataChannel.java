// Stand-in for the org.webrtc class of this name, handing on to webrtc-java (dev.onvoid.webrtc).
package org.webrtc;

import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelBuffer;
import dev.onvoid.webrtc.RTCDataChannelObserver;
import java.nio.ByteBuffer;

public class DataChannel {
    public static class Init {
        /**
         * Carries only ordered; org.webrtc's Init also has maxRetransmitTimeMs, maxRetransmits,
         * protocol, negotiated and id, none of which this stub passes on.
         */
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

    private volatile Observer observer;
    private boolean registered;
    private State heard = State.CONNECTING;
    // Not this object: the project locks a channel while it unregisters and closes it.
    private final Object heardLock = new Object();

    // Tells the observer of a state it has not heard yet, unless it was unregistered meanwhile.
    // The state is read outside the lock: reading it may wait for libwebrtc's signalling thread,
    // which calls in here too.
    private void hearState(Observer o) {
        State now = state();
        synchronized (heardLock) {
            if (now == heard || observer != o) {
                return;
            }
            heard = now;
        }
        o.onStateChange();
    }

    // Callbacks arrive on libwebrtc's signalling thread, and the project unregisters and disposes
    // a channel from inside them: so the native observer stays until the connection is disposed,
    // and unregistering only stops the callbacks here. A channel that opened before its observer
    // came (a new channel on a connected link is open at once) is told of it here, once.
    public void registerObserver(Observer observer) {
        this.observer = observer;
        hearState(observer);
        if (registered) {
            return;
        }
        registered = true;
        channel.registerObserver(new RTCDataChannelObserver() {
            @Override
            public void onBufferedAmountChange(long previousAmount) {
                Observer o = DataChannel.this.observer;
                if (o != null) {
                    o.onBufferedAmountChange(previousAmount);
                }
            }

            @Override
            public void onStateChange() {
                Observer o = DataChannel.this.observer;
                if (o != null) {
                    hearState(o);
                }
            }

            @Override
            public void onMessage(RTCDataChannelBuffer buffer) {
                Observer o = DataChannel.this.observer;
                if (o != null) {
                    // The native buffer is only valid during this call, so hand on a heap copy.
                    ByteBuffer copy = ByteBuffer.allocate(buffer.data.remaining());
                    copy.put(buffer.data.duplicate()).flip();
                    o.onMessage(new Buffer(copy, buffer.binary));
                }
            }
        });
    }

    public void unregisterObserver() {
        observer = null;
    }

    public void close() {
        channel.close();
    }

    /**
     * The native channel is freed with its connection, off libwebrtc's thread.
     */
    public void dispose() {
        observer = null;
    }

    void free() {
        if (registered) {
            channel.unregisterObserver();
        }
        channel.dispose();
    }
}
