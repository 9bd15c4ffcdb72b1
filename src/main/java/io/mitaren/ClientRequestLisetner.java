/*
 * Gives the receiver of a request its sender, its body and one way to answer it.
 */
package io.mitaren;

import org.json.JSONObject;

/**
 * A Request from another client, as its receiver reads and answers it.
 */
public interface ClientRequestLisetner {

    String getFrom();

    /**
     * The Body of the request's Content.
     */
    JSONObject getBody();

    /**
     * Answers the request with a REQRPC_RESPONE of the same UniqueID.
     */
    void response(Object body);
}
