/*
 * Parses an incoming signaling message and dispatches it to PeerHelper by passID. Content is
 * itself a JSON string that must be parsed again; its Body carries Type, PassId and payload. A
 * release type closes the peer, while offer, answer and candidate hand the payload to the matching
 * PeerHelper handler.
 */
package io.rtc.dao;

import io.mitaren.util.LogUtils;
import io.rtc.common._Key;
import io.rtc.util.SimpleLogHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class PeerConnectHelper {
    /**
     * 传输Peer消息
     * @param requestData JSONObject
     */
    public static void receive(JSONObject requestData) {
        SimpleLogHelper.getInstance().log("打洞---接收", requestData.toString());
        // 注册的ID和目标ID
        String from = requestData.optString("From");
        String to = requestData.optString("To");
        JSONObject content = null;
        // A malformed Content string leaves content null, so the message is dropped after the
        // stack trace is printed.
        try {
            content = new JSONObject(requestData.optString("Content"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (content == null) {
            return;
        }
        JSONObject body = content.optJSONObject("Body");
        if (body == null) {
            return;
        }
        String type = body.optString("Type");
        String passID = body.optString("PassId");
        LogUtils.d("passID:"+ passID);

        // optString gives an empty string for a missing key, so a message without PassId also
        // stops here.
        if (passID == null || passID.equals("")){//passID为空直接返回
            return;
        }

        if (_Key.RELEASE.equals(type)) {
            PeerHelper.closePeer(passID);
        } else {
            // payload is null when the body has no such object; it is passed on as is.
            JSONObject payload = body.optJSONObject("payload");
            // A type that matches none of the cases is ignored.
            switch (type) {
                case _Key.OFFER:
                    PeerHelper.onReceiveOffer(passID,payload);
                    break;
                case _Key.ANSWER:
                    PeerHelper.onReceiveAnswer(passID,payload);
                    break;
                case _Key.CANDIDATE:
                    PeerHelper.onReceiveCandidate(passID, payload);
                    break;
            }
        }
    }

}
