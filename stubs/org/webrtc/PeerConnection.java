// Stand-in for the org.webrtc class of this name, handing on to webrtc-java (dev.onvoid.webrtc).
package org.webrtc;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelInit;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceConnectionState;
import dev.onvoid.webrtc.RTCIceGatheringState;
import dev.onvoid.webrtc.RTCIceServer;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.RTCSignalingState;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class PeerConnection {
    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public enum IceGatheringState {
        NEW, GATHERING, COMPLETE
    }

    public static class IceServer {
        /**
         * Holds a single URL; org.webrtc's IceServer also carries a username and password, which
         * this stub never passes to webrtc-java.
         */
        private final String url;

        public IceServer(String url) {
            this.url = url;
        }
    }

    public static class RTCConfiguration {
        /**
         * Only the ICE servers are taken; org.webrtc's RTCConfiguration has many more settings,
         * such as the bundle and ICE transport policies, and none exist here.
         */
        private final List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    private final RTCPeerConnection pc;
    private final PeerConnectionFactory owner;
    private final AtomicBoolean disposed = new AtomicBoolean();
    private final List<DataChannel> channels = new CopyOnWriteArrayList<>();
    private volatile SessionDescription remoteDescription;

    // Callbacks arrive on libwebrtc's signalling thread. No media is sent, so the stream and
    // track callbacks are not handed on.
    PeerConnection(PeerConnectionFactory owner, dev.onvoid.webrtc.PeerConnectionFactory factory,
            RTCConfiguration config, Observer observer) {
        this.owner = owner;
        dev.onvoid.webrtc.RTCConfiguration rtcConfig = new dev.onvoid.webrtc.RTCConfiguration();
        for (IceServer server : config.iceServers) {
            RTCIceServer rtcServer = new RTCIceServer();
            rtcServer.urls.add(server.url);
            rtcConfig.iceServers.add(rtcServer);
        }
        pc = factory.createPeerConnection(rtcConfig, new PeerConnectionObserver() {
            @Override
            public void onSignalingChange(RTCSignalingState state) {
                observer.onSignalingChange(
                        SignalingState.valueOf(state.name().replace("PR_ANSWER", "PRANSWER")));
            }

            @Override
            public void onIceConnectionChange(RTCIceConnectionState state) {
                observer.onIceConnectionChange(IceConnectionState.valueOf(state.name()));
            }

            @Override
            public void onIceConnectionReceivingChange(boolean receiving) {
                observer.onIceConnectionReceivingChange(receiving);
            }

            @Override
            public void onIceGatheringChange(RTCIceGatheringState state) {
                observer.onIceGatheringChange(IceGatheringState.valueOf(state.name()));
            }

            @Override
            public void onIceCandidate(RTCIceCandidate candidate) {
                observer.onIceCandidate(
                        new IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp));
            }

            @Override
            public void onIceCandidatesRemoved(RTCIceCandidate[] candidates) {
                IceCandidate[] removed = new IceCandidate[candidates.length];
                for (int i = 0; i < candidates.length; i++) {
                    removed[i] = new IceCandidate(candidates[i].sdpMid, candidates[i].sdpMLineIndex,
                            candidates[i].sdp);
                }
                observer.onIceCandidatesRemoved(removed);
            }

            @Override
            public void onDataChannel(RTCDataChannel channel) {
                observer.onDataChannel(track(new DataChannel(channel)));
            }

            @Override
            public void onRenegotiationNeeded() {
                observer.onRenegotiationNeeded();
            }
        });
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        RTCDataChannelInit rtcInit = new RTCDataChannelInit();
        rtcInit.ordered = init.ordered;
        return track(new DataChannel(pc.createDataChannel(label, rtcInit)));
    }

    private DataChannel track(DataChannel channel) {
        channels.add(channel);
        return channel;
    }

    /**
     * The constraints are ignored here and in createAnswer, whereas org.webrtc turns them into
     * offer and answer options.
     */
    public void createOffer(SdpObserver observer, MediaConstraints constraints) {
        pc.createOffer(new RTCOfferOptions(), createObserver(observer));
    }

    public void createAnswer(SdpObserver observer, MediaConstraints constraints) {
        pc.createAnswer(new RTCAnswerOptions(), createObserver(observer));
    }

    public void setLocalDescription(SdpObserver observer, SessionDescription sdp) {
        try {
            pc.setLocalDescription(toNative(sdp), setObserver(observer));
        } catch (Error e) {
            // webrtc-java throws on SDP it cannot parse; org.webrtc reports it to the observer.
            observer.onSetFailure(e.getMessage());
        }
    }

    public void setRemoteDescription(SdpObserver observer, SessionDescription sdp) {
        try {
            pc.setRemoteDescription(toNative(sdp), new SetSessionDescriptionObserver() {
                @Override
                public void onSuccess() {
                    remoteDescription = sdp;
                    observer.onSetSuccess();
                }

                @Override
                public void onFailure(String error) {
                    observer.onSetFailure(error);
                }
            });
        } catch (Error e) {
            // webrtc-java throws on SDP it cannot parse; org.webrtc reports it to the observer.
            observer.onSetFailure(e.getMessage());
        }
    }

    /**
     * The description that libwebrtc accepted last. webrtc-java reads the native one off the
     * signalling thread, which races with libwebrtc replacing it, so it is kept here instead.
     */
    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        try {
            pc.addIceCandidate(new RTCIceCandidate(candidate.sdpMid, candidate.sdpMLineIndex,
                    candidate.sdp));
            return true;
        } catch (Error e) {
            // webrtc-java throws on a candidate it cannot parse; later failures are only logged.
            return false;
        }
    }

    /**
     * Besides closing the connection, this frees every data channel the connection created or
     * received, which org.webrtc leaves to each channel's own dispose.
     */
    public void dispose() {
        try {
            pc.close();
            for (DataChannel channel : channels) {
                channel.free();
            }
            channels.clear();
        } finally {
            // Only now may the factory free the threads this connection used (see there).
            if (disposed.compareAndSet(false, true)) {
                owner.connectionDisposed();
            }
        }
    }

    private static CreateSessionDescriptionObserver createObserver(SdpObserver observer) {
        return new CreateSessionDescriptionObserver() {
            @Override
            public void onSuccess(RTCSessionDescription sdp) {
                observer.onCreateSuccess(fromNative(sdp));
            }

            @Override
            public void onFailure(String error) {
                observer.onCreateFailure(error);
            }
        };
    }

    private static SetSessionDescriptionObserver setObserver(SdpObserver observer) {
        return new SetSessionDescriptionObserver() {
            @Override
            public void onSuccess() {
                observer.onSetSuccess();
            }

            @Override
            public void onFailure(String error) {
                observer.onSetFailure(error);
            }
        };
    }

    private static RTCSessionDescription toNative(SessionDescription sdp) {
        return new RTCSessionDescription(
                RTCSdpType.valueOf(sdp.type.name().replace("PRANSWER", "PR_ANSWER")), sdp.description);
    }

    private static SessionDescription fromNative(RTCSessionDescription sdp) {
        return new SessionDescription(
                SessionDescription.Type.valueOf(sdp.sdpType.name().replace("PR_ANSWER", "PRANSWER")),
                sdp.sdp);
    }
}
