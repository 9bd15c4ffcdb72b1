/*
 * String constants used as JSON keys and as signaling type values; PeerConnectHelper matches a
 * received body's Type against the release, offer, answer and candidate values.
 */
package io.rtc.common;

public class _Key {
    private _Key() {

    }
    public static final String from = "from";
    public static final String to = "to";
    public static final String uuid = "uuid";
    public static final String cmd = "cmd";

    public static final String data ="data";

    public static final String RELEASE = "release";
    public static final String OFFER = "offer";
    public static final String ANSWER = "answer";
    public static final String CANDIDATE = "candidate";
}
