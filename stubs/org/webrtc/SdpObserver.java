// Stand-in for the org.webrtc class of this name, handing on to webrtc-java (dev.onvoid.webrtc).
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
