/*
 * Wraps one received request frame and the Netty context it came on, so the receiver can read it
 * and write its answer back on that same channel.
 */
package io.mitaren;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import org.json.JSONObject;

public class ClientRequestImpl implements ClientRequestLisetner {

    private final ChannelHandlerContext ctx;
    private final JSONObject requestData;

    public ClientRequestImpl(ChannelHandlerContext ctx, JSONObject requestData) {
        this.ctx = ctx;
        this.requestData = requestData;
    }

    @Override
    public String getFrom() {
        return requestData.optString("From");
    }

    @Override
    public JSONObject getBody() {
        // Content holds the content's JSON as a string, so it is parsed again before Body is
        // taken; a Body that is missing or not an object gives null.
        return new JSONObject(requestData.optString("Content")).optJSONObject("Body");
    }

    @Override
    public void response(Object body) {
        // From and To are swapped. Method and UniqueID are set after build, because reqrpc sets
        // REQRPC and the constructor draws a fresh random id.
        Request answer = new Request.Builder()
                .from(requestData.optString("To"))
                .to(getFrom())
                .reqrpc(new Content.Builder(Content.ReceiveType.Response).body(body).build())
                .build();
        answer.method = Request.Method.REQRPC_RESPONE;
        answer.uuid = requestData.optLong("UniqueID");
        ctx.channel().writeAndFlush(new TextWebSocketFrame(answer.jsonBody()));
    }
}
