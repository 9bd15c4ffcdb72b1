// Stand-in for the org.webrtc class of this name, handing on to webrtc-java (dev.onvoid.webrtc).
package org.webrtc;

import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;

public class PeerConnectionFactory {
    // The default audio module needs a sound device and aborts the JVM without one.
    private final HeadlessAudioDeviceModule audio = new HeadlessAudioDeviceModule();
    private final dev.onvoid.webrtc.PeerConnectionFactory factory =
            new dev.onvoid.webrtc.PeerConnectionFactory(audio);

    private PeerConnectionFactory() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Builder() {
        }

        /**
         * Takes no options and needs no earlier initialize() call, unlike org.webrtc, whose
         * builder throws IllegalStateException when initialize() has not run.
         */
        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory();
        }
    }

    // webrtc-java frees the factory's network/worker/signalling threads in dispose(), but a
    // connection still closing on another thread goes on using them (Close() blocks on the network
    // thread: use after free, SIGSEGV). libwebrtc itself keeps them alive while a connection holds
    // them, so the native factory is freed only once every connection made here is disposed.
    private int live;
    private boolean disposed;

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config,
            PeerConnection.Observer observer) {
        synchronized (this) {
            if (disposed) {
                throw new IllegalStateException("PeerConnectionFactory has been disposed.");
            }
            live++;
        }
        try {
            return new PeerConnection(this, factory, config, observer);
        } catch (RuntimeException | Error e) {
            connectionDisposed();
            throw e;
        }
    }

    /** Called once by each connection after it is closed and its channels are freed. */
    void connectionDisposed() {
        synchronized (this) {
            if (--live > 0 || !disposed) {
                return;
            }
        }
        free();
    }

    /**
     * A second call returns quietly here, unlike org.webrtc, which throws IllegalStateException
     * once the factory is disposed.
     */
    public void dispose() {
        synchronized (this) {
            if (disposed) {
                return;
            }
            disposed = true;
            if (live > 0) {
                return;
            }
        }
        free();
    }

    private void free() {
        factory.dispose();
        audio.dispose();
    }
}
