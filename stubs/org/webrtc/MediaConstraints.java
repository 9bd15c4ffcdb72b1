// Stand-in for the org.webrtc class of this name, handing on to webrtc-java (dev.onvoid.webrtc).
package org.webrtc;

/** No constraints are read: webrtc-java takes default offer/answer options. */
public class MediaConstraints {
}
