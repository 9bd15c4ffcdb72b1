// Stand-in for the org.webrtc class of this name, handing on to webrtc-java (dev.onvoid.webrtc).
package org.webrtc;

/** Appears only in PeerConnection.Observer signatures; this data-only stand-in carries no media. */
public class MediaStream {
}
