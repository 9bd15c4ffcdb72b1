/*
 * Netty inbound handler for a WebSocket client. It first completes the handshake from the HTTP
 * upgrade response, where an optional Hugo header sets the connection-lost timeout, and then hands
 * each text frame to a worker pool. There, JSON messages are routed by Method and ReceiveType: REQ
 * link checks are echoed back as ACK, peer messages go to PeerConnectHelper after an access check,
 * requests go to the request listener, and responses or errors complete the waiting call
 * registered under their UniqueID. Losing the channel answers every waiting call with null and
 * moves WsClient to Close, unless release() has already run.
 */
package io.mitaren;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.WsPeerManager;
import io.mitaren.net.AsyncCall;
import io.mitaren.net.ResponseBean;
import io.mitaren.util.LogUtils;
import io.mitaren.util.SecretUtils;
import io.mitaren.util.StringUtils;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketHandshakeException;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.CharsetUtil;
import io.rtc.dao.PeerConnectHelper;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WsClientHandler extends SimpleChannelInboundHandler<Object> {

    WsClient wsClient;
    int sendPingCount;
    WebSocketClientHandshaker handshaker;
    /**
     * Waiting synchronous calls keyed by the UniqueID of their request; each entry is removed
     * once, either by a matching response or by answerWaitingCalls.
     */
    private ConcurrentHashMap<Long, SyncFuture> syncFutures = new ConcurrentHashMap<>();
    /**
     * Waiting asynchronous calls, keyed and removed the same way as syncFutures.
     */
    private ConcurrentHashMap<Long, AsyncCall> asyncCalls = new ConcurrentHashMap<>();

    /**
     * Once release() sets this, channelUnregistered and handlerRemoved stop reporting Close.
     */
    private boolean isRelease = false;//资源是否已经被释放

    /**
     * Time of the last message read, used only in the idle log line.
     */
    private long checkTime = 0;
    /**
     * Defaults to 90 and is replaced by Heart from the Hugo header, then passed to
     * setConnectionLostTimeout.
     */
    private int heartTime = 90;


    /**
     * Copies the client's handshaker, so the client must create it before it builds this handler.
     */
    WsClientHandler(WsClient wsClient) {
        this.wsClient = wsClient;
        handshaker = wsClient.handshaker;
    }

    /**
     * Until the handshake completes, the only expected message is the FullHttpResponse to the
     * upgrade, and after that every message is a WebSocket frame; any exception that escapes
     * either branch sets the client to Close with the exception message.
     */
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object msg) {
        try {
            Channel ch = ctx.channel();
            // Set for every message, the handshake response included, so the idle log can show the
            // time since the last read.
            checkTime = System.currentTimeMillis();
            if (!handshaker.isHandshakeComplete()) {
                try {
                    LogUtils.d("收到登录返回信息：" + msg);
                    FullHttpResponse response = (FullHttpResponse) msg;
                    LogUtils.d("收到登录返回信息：" + response.headers());
                    // A rejected upgrade throws WebSocketHandshakeException here, so Connected is
                    // set only after a successful finish.
                    handshaker.finishHandshake(ch, response);
                    wsClient.setState(WsClient.State.Connected, "连接成功");
                    //Hugo头为JSON，其中Heart为离线超时时间
                    String hugo = response.headers().get("Hugo");
                    LogUtils.d("信令中心检测离线超时时间字段：" + hugo);
                    if (null != hugo) {
                        // Example: a header {"Heart":60} sets heartTime and the client timeout to
                        // 60; if the Heart key is missing, get returns null and the exception
                        // reaches the outer catch, which sets Close after Connected.
                        JsonObject obj = new Gson().fromJson(hugo, JsonObject.class);
                        heartTime = obj.get("Heart").getAsInt();
                        wsClient.setConnectionLostTimeout(heartTime);
                    }
                    LogUtils.d("信令中心检测离线超时时间：" + heartTime);

                } catch (WebSocketHandshakeException e) {

                    // The rejected response is still a FullHttpResponse, so its status and body go
                    // into the Close message.
                    FullHttpResponse res = (FullHttpResponse) msg;
                    String errorMsg = String.format("WebSocket Client failed to connect,status:%s,reason:%s", res.status(), res.content().toString(CharsetUtil.UTF_8));
                    LogUtils.e(errorMsg);
                    wsClient.setState(WsClient.State.Close, errorMsg);
                }
            } else {
                // An HTTP response is not valid once the handshake is done; throwing sends it to
                // the outer catch, which sets the client to Close.
                if (msg instanceof FullHttpResponse) {
                    FullHttpResponse response = (FullHttpResponse) msg;
                    throw new IllegalStateException(
                            "Unexpected FullHttpResponse (getStatus=" + response.status() +
                                    ", content=" + response.content().toString(CharsetUtil.UTF_8) + ')');
                }

                WebSocketFrame frame = (WebSocketFrame) msg;

                if (frame instanceof TextWebSocketFrame) {
                    TextWebSocketFrame textFrame = (TextWebSocketFrame) frame;
                    try {
                        // Errors from handing the text to the pool are printed and swallowed, so
                        // one bad frame does not close the connection.
                        dealReceiveMsg(ctx, textFrame.text());
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                } else if (frame instanceof BinaryWebSocketFrame) {
                    LogUtils.d("BinaryWebSocketFrame");
                } else if (frame instanceof PongWebSocketFrame) {
                    LogUtils.d("WebSocket Client received pong");
                } else if (frame instanceof PingWebSocketFrame) {
                    LogUtils.d("WebSocket Client received ping");
                    // A ping is answered with an empty pong.
                    ctx.channel().writeAndFlush(new PongWebSocketFrame());
                } else if (frame instanceof CloseWebSocketFrame) {
                    LogUtils.d("receive close frame 关闭");
                    ch.close();
                    wsClient.setState(WsClient.State.Close, "关闭连接");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (wsClient != null) {
                wsClient.setState(WsClient.State.Close, e.getMessage());
            }
        }
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx)
            throws Exception {
        super.channelActive(ctx);
        LogUtils.d("channelActive");
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx)
            throws Exception {
        super.channelInactive(ctx);
        LogUtils.d("channelInactive");
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
            throws Exception {
        super.exceptionCaught(ctx, cause);
        LogUtils.d("exceptionCaught");
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx)
            throws Exception {
        LogUtils.d("解除绑定断开连接 channelUnregistered");

        try {
            ctx.channel().close();
        } catch (Exception e) {

        }
        // After release() the handler is being detached on purpose, so no state change is
        // reported.
        if (isRelease) return;

        if (wsClient != null) {
            wsClient.setState(WsClient.State.Close, "handlerRemoved断开，重新连接！");
        }
    }

    /**
     * Only a READER_IDLE IdleStateEvent is acted on here; other events are passed on through
     * super.
     */
    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt)
            throws Exception {
        LogUtils.d("长时间未收到消息了！" + (System.currentTimeMillis() - checkTime));

        if (evt instanceof IdleStateEvent) {
            IdleStateEvent event = (IdleStateEvent) evt;
            if (event.state() == IdleState.READER_IDLE) {
                LogUtils.d("关闭这个不活跃通道！");
                // Removing this handler first runs handlerRemoved, which answers waiting calls
                // with null and reports Close, and only then is the channel closed.
                ctx.channel().pipeline().remove(this);
                ctx.channel().close();
                //触发重新连接
                if (wsClient != null) {
                    wsClient.setState(WsClient.State.Close, "userEventTriggered，重新连接！");
                }
            }
        } else {
            super.userEventTriggered(ctx, evt);
        }
    }

    /**
     * Unlike channelUnregistered, this also answers all waiting calls, because their responses can
     * no longer arrive on this channel.
     */
    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
        super.handlerRemoved(ctx);
        LogUtils.d(" handlerRemoved:" + isRelease + " " + (wsClient != null));
        try {
            ctx.channel().close();
        } catch (Exception e) {

        }
        if (isRelease) return;
        answerWaitingCalls();// the link they were sent on is gone

        if (wsClient != null) {
            wsClient.setState(WsClient.State.Close, "handlerRemoved断开，重新连接！");
        }
    }

    /**
     * Parsing and routing run on the shared blockingThreadPool, away from the Netty event loop, so
     * listeners may block; ctx is captured so that replies can be written from that thread.
     */
    private void dealReceiveMsg(final ChannelHandlerContext ctx, final String text) {
        WsPeerManager.getInstance().blockingThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // release() may clear the field on another thread while this waits in the pool.
                WsClient wsClient = WsClientHandler.this.wsClient;
                if (wsClient == null) {
                    return;
                }
                try {
                    // Text that is not a JSON object throws JSONException, which is printed, and
                    // the message is dropped.
                    JSONObject receiveData = new JSONObject(text);
                    LogUtils.d(text);
                    //错误返回操作
                    Request.Method method = Request.Method.value(receiveData.optString("Method"));
                    if (method == Request.Method.ERROR) {
                        // An error is completed only when it is addressed to this client's login
                        // ID; other errors are dropped.
                        if (wsClient.loginHeader.getID().equals(receiveData.optString("To"))) {
                            responseServerErrorData(receiveData);
                        }
                        return;
                    } else if (method == Request.Method.REQ) {
                        //链路检测操作
                        String from = receiveData.optString("From");
                        String to = receiveData.optString("To");
                        // Example: a REQ From A To B is answered with Method ACK, From B, To A and
                        // an empty Content; receiveData is changed in place, so the routing below
                        // sees the swapped and replaced fields.
                        receiveData.put("Method", Request.Method.ACK);
                        receiveData.put("From", to);
                        receiveData.put("To", from);
                        receiveData.put("Content", new JsonObject());
                        ctx.channel().writeAndFlush(new TextWebSocketFrame(receiveData.toString()));
                    }
                    //不处理ack消息
                    if (method == Request.Method.ACK) {
                        return;
                    }

                    // Content is itself a JSON string, and an empty or missing Content throws
                    // JSONException here.
                    String content = receiveData.optString("Content");
                    JSONObject contentData = new JSONObject(content);
                    //接收方式
                    String receiveType = contentData.optString("ReceiveType");
                    if (Content.ReceiveType.value(receiveType) == Content.ReceiveType.Peer) {
                        //P2P处理
                        String accessId = receiveData.optString("From");
                        // The access ID is From up to its last underscore, so "abc_1_7" gives
                        // "abc_1".
                        accessId = accessId.substring(0, accessId.lastIndexOf("_"));
                        if (accessId != null && !accessId.equals("")) {
                            // Peer messages from senders that the connect listener does not accept
                            // as device users are logged and dropped.
                            if (!wsClient.getWsConnectListener().isDeviceUser(accessId)) {
                                LogUtils.e("非法用户请求:" + accessId);
                                return;
                            }
                            PeerConnectHelper.receive(receiveData);
                        }

                        return;
                    }

                    //V2.6版本，需要对返回的数据进行校验
                    if (Content.EncryptionType.value(contentData.optString("EncryptionType")) == Content.EncryptionType.V26) {
                        if (!SecretUtils.isSinged(contentData.optString("Body"))) {
                            responseSignedErrorData(receiveData);
                            return;
                        }
                    }

                    if (Content.ReceiveType.value(receiveType) == Content.ReceiveType.Request) {
                        // Requests go to the request listener along with ctx; a Body whose cmdName
                        // is RequestPassID is also passed to the server command listener.
                        requestData(ctx, receiveData);
                        //客户端之间的连接请求
                        JSONObject body = contentData.optJSONObject("Body");
                        if (body != null) {
                            String cmdName = body.optString("cmdName");
                            if (cmdName != null && cmdName.equals("RequestPassID")) {
                                wsClient.getServerCmdListener().onReceiceRequestData(receiveData);
                            }
                        }
                        return;
                    } else if (method == Request.Method.REQRPC_RESPONE || Content.ReceiveType.value(receiveType) == Content.ReceiveType.Response) {
                        LogUtils.d("REQRPC_RESPONE:" + receiveData);
                        responseData(receiveData);
                        return;
                    }

                    //返回列表或者任务消息
                    String cmdName = contentData.optString("cmdName");
                    if (!StringUtils.isEmpty(cmdName)) {
                        if (wsClient != null && wsClient.getServerCmdListener() != null) {
                            wsClient.getServerCmdListener().onReceiveData(receiveData);
                        }
                    } else {
                        LogUtils.e("非法接入!");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reads the field once, because release() may null it from another thread.
     */
    private void requestData(ChannelHandlerContext ctx, JSONObject requestData) {
        WsClient wsClient = this.wsClient;
        if (wsClient != null && wsClient.clientRequestLisener != null) {
            wsClient.clientRequestLisener.callback(new ClientRequestImpl(ctx, requestData));
        }
    }

    /**
     * Copies the envelope into a ResponseBean and completes the call waiting under UniqueID; if a
     * field is missing, JSONException is thrown before setCallback, so that call goes on waiting.
     */
    private void responseData(JSONObject responseData) throws JSONException {
        ResponseBean bean = new ResponseBean();
        bean.setMethod(responseData.getString("Method"));
        bean.setFrom(responseData.getString("From"));
        bean.setTo(responseData.getString("To"));
        bean.setVersion(responseData.getString("Version"));
        bean.setUuid(responseData.getLong("UniqueID"));
        bean.setContent(new Content.Builder(responseData.getString("Content")).build());
        setCallback(bean);
    }

    private void responseServerErrorData(JSONObject responseData) throws JSONException {
        ResponseBean bean = new ResponseBean();
        bean.setMethod(responseData.getString("Method"));
        bean.setFrom(responseData.getString("From"));
        bean.setTo(responseData.getString("To"));
        bean.setVersion(responseData.getString("Version"));
        bean.setUuid(responseData.getLong("UniqueID"));
        try {
            // Method is read as a three-digit code, one separator character and then text; for
            // example "500:busy" gives code 500 and info "busy", while a shorter Method or a
            // non-numeric code gives 404 with the whole Method as info.
            String code = bean.getMethod().substring(0, 3);
            String info = bean.getMethod().substring(4);
            bean.setCode(Integer.parseInt(code));
            bean.setInfo(info);
        } catch (Exception e) {
            LogUtils.e(e.getMessage());
            bean.setCode(404);
            bean.setInfo(bean.getMethod());
        }
        setCallback(bean);
    }

    private void responseSignedErrorData(JSONObject responseData) throws JSONException {
        LogUtils.e("签名错误！！");
    }


    /**
     * A UniqueID may have a sync future, an async call or both; each is removed before it is
     * completed, so a duplicate response later finds nothing and is ignored.
     */
    private void setCallback(ResponseBean bean) {
        SyncFuture future = removeSyncFuture(bean.getUuid());
        if (future != null) {
            future.setResponse(bean);
        }
        //异步请求通用接口回调
        AsyncCall asyncCall = removeAsyncCall(bean.getUuid());
        if (asyncCall != null) {
            asyncCall.setK(bean);
        }
    }

    /**
     * Call this before the request is sent so that a fast response can find the entry; after
     * release() the map is null and nothing is stored.
     */
    void addSyncFuture(long uuid, SyncFuture future) {
        if (syncFutures != null) {
            syncFutures.put(uuid, future);
        }
    }

    SyncFuture removeSyncFuture(long uuid) {
        if (syncFutures != null) {
            return syncFutures.remove(uuid);
        }
        return null;
    }

    /**
     * A null call is never stored.
     */
    void addAsyncCall(long uuid, AsyncCall asyncCall) {
        if (asyncCall != null) {
            asyncCalls.put(uuid, asyncCall);
        }
    }

    /**
     * Returns null when nothing is waiting under uuid, or after release().
     */
    AsyncCall removeAsyncCall(long uuid) {
        if (asyncCalls != null) {
            return asyncCalls.remove(uuid);
        }
        return null;
    }

    /**
     * Calls still waiting are answered now, as timed out, instead of at the end of their wait.
     */
    private void answerWaitingCalls() {
        // Each entry is removed one key at a time, so if a response completes the same uuid at the
        // same moment, only one side gets a non-null entry and each call is answered once.
        for (Long uuid : syncFutures.keySet()) {
            SyncFuture future = syncFutures.remove(uuid);
            if (future != null) {
                future.setResponse(null);
            }
        }
        for (Long uuid : asyncCalls.keySet()) {
            AsyncCall asyncCall = asyncCalls.remove(uuid);
            if (asyncCall != null) {
                asyncCall.setK(null);
            }
        }
    }

    /**
     * Answers the waiting calls with null, then drops the maps, the client and the handshaker;
     * after this, unregistration, removal and any queued messages are ignored.
     */
    public void release() {
        answerWaitingCalls();
        syncFutures.clear();
        asyncCalls.clear();
        syncFutures = null;
        asyncCalls = null;
        wsClient = null;
        handshaker = null;
        isRelease = true;
    }
}
