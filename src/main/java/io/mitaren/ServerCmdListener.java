/*
 * Two callbacks for pushed frames; each is handed the frame already parsed as a JSON object.
 */
package io.mitaren;

import org.json.JSONObject;

/**
 * Hears what the server and other clients push: link requests (cmdName RequestPassID) and messages
 * that carry a cmdName.
 */
public interface ServerCmdListener {

    void onReceiceRequestData(JSONObject requestData);

    void onReceiveData(JSONObject data);
}
