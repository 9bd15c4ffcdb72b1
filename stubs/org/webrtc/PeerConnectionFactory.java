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

        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory();
        }
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config,
            PeerConnection.Observer observer) {
        return new PeerConnection(factory, config, observer);
    }

    public void dispose() {
        factory.dispose();
        audio.dispose();
    }
}
