package io.mitaren;

import io.mitaren.net.AsyncCall;
import io.mitaren.net.ResponseBean;
import io.mitaren.util.AssistCheck;
import io.mitaren.util.LogUtils;
import io.mitaren.util.SecretUtils;
import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.NoSuchElementException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class WsClient implements Call.Factory {

    public static ExecutorService nonBlockingThreadPool = Executors.newCachedThreadPool();

    /**
     * Shared by all clients; every enqueued AsyncCall runs here and holds its thread until a reply
     * arrives or the time-out ends, so the cached pool adds threads instead of queuing calls.
     */
    public static ExecutorService blockingThreadPool = Executors.newCachedThreadPool();

    /**
     * Runs the delayed reconnect tasks one after another, so several Close transitions queue their
     * attempts rather than overlapping them; closeWS shuts it down once the client is released.
     */
    private ExecutorService singlePool = Executors.newSingleThreadExecutor();

    /**
     * 状态机
     */
    public enum State {
        /**
         * connectServer refuses to run in Connecting or Connected, execute and enqueue send only
         * in Connected, and entering Close through setState(State, String) starts a reconnect.
         */
        Unconnected,//默认
        ReConnect,//重新连接
        Connecting,//连接中
        Connected,//已连接
        Disconnect,//连接断开重连
        ConnectedFail,//连接失败
        Close,//异常关闭
    }

    /**
     * Created once per client, so its single event loop serves every reconnect; closeWS shuts its
     * group down only after release().
     */
    Bootstrap boot;

    /**
     * Null before the first successful connect and after close or closeWS; each reconnect replaces
     * it.
     */
    Channel channel = null;

    /**
     * Rebuilt on every connectServer call so each attempt sends the current headers; execute and
     * enqueue check isHandshakeComplete on it before writing.
     */
    WebSocketClientHandshaker handshaker;

    /**
     * Kept across reconnects; Cookie and Target are only rewritten when the connect listener
     * supplies both a cookie and a device id.
     */
    HttpHeaders headers;

    /**
     * Once true, setState(State, String) neither schedules reconnects nor notifies the listener,
     * and closeWS also frees the event loop group and reconnect executor.
     */
    private boolean activityRelease = false;
    /**
     * 超时设置
     */
    int timeout, sendTimeout;
    URI uri;
    LoginHeader loginHeader;
    State state;

    TCall<ClientRequestLisetner> clientRequestLisener;
    WsConnectListener wsConnectListener;
    boolean userPeerListener;

    private ServerCmdListener serverCmdListener;
    /**
     * Time of the last reconnect forced by checkConnect; it starts at 0, so the first check while
     * not connected always forces one.
     */
    private long lastConnectedTime;

    WsClient(WsClient.Builder builder) {
        activityRelease = false;
        this.timeout = builder.timeout;
        this.sendTimeout = builder.sendTimeout;
        this.uri = builder.uri;
        this.loginHeader = builder.loginHeader;
        this.userPeerListener = builder.userPeerListener;
        headers = new DefaultHttpHeaders();
        createBootstrap();// 创建 Bootstrap
    }

    /**
     * One worker thread handles all I/O, and CONNECT_TIMEOUT_MILLIS uses timeout, so with the
     * default 30000 a connect attempt fails after 30 seconds. initChannel runs for every new
     * channel, so each reconnect gets a fresh codec, aggregator and handler.
     */
    private void createBootstrap() {
        state = State.Unconnected;
        EventLoopGroup workerGroup = new NioEventLoopGroup(1);
        boot = new Bootstrap()
                .group(workerGroup)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, timeout)
                .channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel socketChannel) throws Exception {
                        ChannelPipeline p = socketChannel.pipeline();
                        // The aggregator joins the HTTP handshake response into a single full
                        // message of at most 10 MiB, which the handshaker needs in order to
                        // finish.
                        p.addLast(
                                new HttpClientCodec(),
                                // 添加http对象收集器
                                new HttpObjectAggregator(10 * 1024 * 1024)
                        );
                        // Later found by class in execute, enqueue, close and closeWS.
                        p.addLast("WsClientHandler", new WsClientHandler(WsClient.this));
                    }

                });
    }

    /**
     * Overlapping reconnect tasks return here without effect. Any failure, including a connect
     * time-out thrown by sync(), moves to Close, which with auto connect on schedules another
     * attempt; retries go on until one succeeds or release() is called.
     */
    public void connectServer() {
        if (state == State.Connected || state == State.Connecting) {
            LogUtils.i(state + "状态不可连接！");
            return;
        }
        try {
            LogUtils.i(state + "开始连接：" + this.headers.toString());
            setState(State.Connecting);//通讯连接中
            if (wsConnectListener != null) {
                String cookie = wsConnectListener.getCookie();
                // When either value is missing, the headers from an earlier attempt, if any, are
                // sent again unchanged.
                if (cookie != null && wsConnectListener.getDeviceId() != null) {
                    headers.set("Cookie", cookie);
                    loginHeader.setID(wsConnectListener.getDeviceId());
                    loginHeader.setAppId("YOUR_APP_ID");
                    // loginHeader is replaced by the object SecretUtils returns, whose string form
                    // becomes the Target header; removing first leaves only one Target value.
                    loginHeader = SecretUtils.getCodeLoginReq(loginHeader);
                    headers.remove("Target");
                    headers.add("Target", loginHeader.toString());
                }
            }
            // Built after the headers are final so this attempt sends them; version 13, no
            // subprotocol, extensions allowed.
            handshaker = WebSocketClientHandshakerFactory.newHandshaker(uri, WebSocketVersion.V13, null, true, headers);
            // sync() blocks the caller until the TCP connect finishes; a failure is thrown and
            // handled by the catch below.
            channel = boot.connect(uri.getHost(), uri.getPort()).sync().channel();//连接服务器
            if (channel != null) {
                // The handshake adds its frame encoder once its request is written; on the
                // channel's own thread that is done before the answer is read.
                Channel ch = channel;
                // Local copies keep the task on this attempt's channel and handshaker even if a
                // later reconnect replaces the fields first.
                WebSocketClientHandshaker hs = handshaker;
                ch.eventLoop().execute(() -> hs.handshake(ch));
            } else {
                setState(State.Close, "连接异常进行重连！");
            }
        } catch (Throwable e) {
            setState(State.Close, "连接异常进行重连！" + e.getMessage());
        }
    }

    /**
     * 同步发送(阻塞式 直到收到消息或超时)
     */
    Response execute(Request request, int timeout) {
        Response.Builder builder = new Response.Builder(request);
        // Nothing is sent unless the client is connected and the handshake is complete; otherwise
        // the caller gets code 400 at once.
        if (state != State.Connected || channel == null || channel.pipeline() == null
                || !handshaker.isHandshakeComplete()) {
            return builder
                    .code(400)
                    .message("连接未连接或已断开")
                    .build();
        }
        try {
            String sendData = request.jsonBody();
            LogUtils.i("同步发送内容: " + sendData);
            SyncFuture<ResponseBean> syncFuture = new SyncFuture<>();
            WsClientHandler clientHandler = channel.pipeline().get(WsClientHandler.class);
            // Registered before the write so that a reply arriving right after it still finds its
            // future by uuid.
            clientHandler.addSyncFuture(request.uuid, syncFuture);
            channel.writeAndFlush(new TextWebSocketFrame(sendData)).sync();
            // Waits at most timeout ms. A null result is answered with 105, while any exception
            // from the write or the wait ends as 408 below.
            ResponseBean bean = syncFuture.get(timeout, TimeUnit.MILLISECONDS);
            clientHandler.removeSyncFuture(request.uuid);
            if (bean == null) {
                return builder
                        .code(105)
                        .message("获取资源超时")
                        .build();
            } else {
                // Code 1 means success; any other server code and its info are passed to the
                // caller unchanged.
                if (bean.getCode() != 1) {
                    return builder
                            .code(bean.getCode())
                            .message(bean.getInfo())
                            .build();
                } else {
                    ResponseBody body = new ResponseBody();
                    // The body is turned into text with toString, so a successful bean has to
                    // carry content with a body.
                    body.setBody(bean.getContent().getBody().toString());
                    return builder
                            .code(1)
                            .message("成功")
                            .body(body)
                            .build();
                }
            }
        } catch (Exception e) {
            LogUtils.e(e.getMessage());
        }
        return builder
                .code(408)
                .message("获取资源异常")
                .build();
    }

    /**
     * 异步发送
     */
    void enqueue(final Request request, final int timeout, final TCall<Response> responseCallback) {
        // When not connected, the callback gets 408 on the caller's thread and nothing is queued;
        // with a null callback the request is simply dropped.
        if (state != State.Connected) {
            if (responseCallback != null) {
                Response.Builder builder = new Response.Builder(request);
                Response response = builder
                        .code(408)
                        .message("获取资源异常")
                        .build();
                responseCallback.callback(response);
            }
            return;
        }

        // execute runs on blockingThreadPool and waits on the latch, while setK receives the
        // reply, answers the callback and counts the latch down so the wait ends early.
        AsyncCall<Request, ResponseBean> asyncCall = new AsyncCall<Request, ResponseBean>(request) {
            private CountDownLatch latch = new CountDownLatch(1);
            private Response.Builder builder;
            private Response response;
            // Set by setK before the latch opens, so execute does not add a time-out answer after
            // a reply has been handled.
            private boolean isCallbackReturn = false;

            @Override
            protected void execute() {
                builder = new Response.Builder(request);
                // Checked again because the connection may change between enqueue and the moment
                // the pool runs this task.
                if (state != State.Connected || channel == null || channel.pipeline() == null
                        || !handshaker.isHandshakeComplete()) {
                    response = builder
                            .code(400)
                            .message("连接未连接或已断开")
                            .build();
                    setCallback();
                    return;
                }
                WsClientHandler clientHandler = channel.pipeline().get(WsClientHandler.class);
                try {
                    String sendData = request.jsonBody();
                    clientHandler.addAsyncCall(request.uuid, this);
                    channel.writeAndFlush(new TextWebSocketFrame(sendData)).sync();
                    // Returns after timeout ms even without a reply; its result is ignored and the
                    // checks below decide what happens.
                    latch.await(timeout, TimeUnit.MILLISECONDS);
                    // Only the side that takes the call out of the handler answers it, so a reply
                    // that comes just after the time-out is not told as well.
                    if (!isCallbackReturn && clientHandler.removeAsyncCall(request.uuid) != null) {//释放异步,下次再继续获取
                        response = builder
                                .code(105)
                                .message("获取资源超时1")
                                .build();
                        setCallback();
                    }
                } catch (Exception e) {
                    LogUtils.e(e.getMessage());
                    response = builder
                            .code(408)
                            .message("获取资源异常")
                            .build();
                    setCallback();
                    // Removing the call after a failure keeps a reply that arrives later from
                    // being matched to it.
                    if (clientHandler != null)
                        clientHandler.removeAsyncCall(request.uuid);
                }
            }

            // A null bean yields 105, a code other than 1 passes the server's code and info
            // through, and code 1 wraps the body text as success; returns this call.
            @Override
            public AsyncCall setK(ResponseBean responseBean) {
                isCallbackReturn = true;
                latch.countDown();
                if (responseBean == null) {
                    response = builder
                            .code(105)
                            .message("获取资源超时2")
                            .build();
                    setCallback();
                } else {
                    if (responseBean.getCode() != 1) {
                        response = builder
                                .code(responseBean.getCode())
                                .message(responseBean.getInfo())
                                .build();
                        setCallback();
                    } else {
                        ResponseBody body = new ResponseBody();
                        body.setBody(responseBean.getContent().getBody().toString());
                        System.out.println("getContent():" + body.getBody());
                        response = builder
                                .code(1)
                                .message("成功")
                                .body(body)
                                .build();
                        setCallback();
                    }

                }
                return this;
            }

            // With a null callback the response is built but no one receives it.
            private void setCallback() {
                if (responseCallback != null)
                    responseCallback.callback(response);
            }
        };
        asyncCall.setT(request);
        // Returns at once; the result reaches the caller only through responseCallback.
        blockingThreadPool.execute(asyncCall);
    }

    public ServerCmdListener getServerCmdListener() {
        return serverCmdListener;
    }

    public void setServerCmdListener(ServerCmdListener serverCmdListener) {
        this.serverCmdListener = serverCmdListener;
    }

    /**
     * Rejects a null request and stamps it with the current login header's ID, which after a
     * connect is the one SecretUtils returned.
     */
    @Override
    public Call newCall(Request request) {
        AssistCheck.notNull(request, "Request must not be null");
        request.from = loginHeader.getID();
        return RealCall.newRealCall(this, request);
    }

    /**
     * Keeps a single listener; a second call replaces the first.
     */
    public WsClient addClientRequestLisener(TCall<ClientRequestLisetner> clientRequestLisener) {
        this.clientRequestLisener = clientRequestLisener;
        return this;
    }

    public WsClient addClientConnectLisener(WsConnectListener clientConnectListener) {
        this.wsConnectListener = clientConnectListener;
        return this;
    }

    public WsConnectListener getWsConnectListener() {
        return wsConnectListener;
    }

    /**
     * 服务器发来的信息
     */
    public void addServerCmdListener(ServerCmdListener serverCmdListener) {
        this.serverCmdListener = serverCmdListener;
    }

    //标记为已释放，之后不再自动重连
    public void release() {
        if (activityRelease) {
            return;
        } else {
            activityRelease = true;
        }
    }

    public State getState() {
        return state;
    }

    /**
     * Changes the state without logging, reconnecting or notifying the listener.
     */
    void setState(State state) {
        this.state = state;
    }

    /**
     * After release the state is still stored but nothing else happens. For Close with auto
     * connect on, close() runs first, since the state is already Close, and then a task waits
     * timeout ms, 30 seconds with the default, before calling connectServer.
     */
    void setState(State state, String message) {
        this.state = state;
        LogUtils.i("通信中心状态变化: " + state.name() + ", " + message + " ，" + activityRelease);
        if (activityRelease) {//已释放
            return;
        }
        if (state == State.Close) {//如果是断开连接，则等待 timeout 毫秒后再去连接
            if (Mitaren.isAutoConnect()) {
                //断开自动回连
                close();
                singlePool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            LogUtils.d(timeout + "毫秒后自动重连网络");
                            Thread.sleep(timeout);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Runs even when the sleep was interrupted, so the reconnect is only cut
                        // short, never cancelled.
                        connectServer();
                    }
                });
            }
        }
        if (null != wsConnectListener) {
            wsConnectListener.change(this.state, message);
        }
    }

    /**
     * Acts only when the state is Close and a channel exists. It releases and removes the handler,
     * sends a close frame, then deregisters and closes the channel, waiting for the close to
     * finish; errors are printed and swallowed.
     */
    public void close() {
        LogUtils.i("通信中心close: " + state.name() + " channel != null" + (channel != null));
        try {
            if (state != State.Close || null == channel) return;
            ChannelPipeline pipeline = channel.pipeline();
            if (pipeline != null) {
                pipeline.deregister();
                WsClientHandler wsClientHandler = pipeline.get(WsClientHandler.class);
                if (wsClientHandler != null) {
                    wsClientHandler.release();
                    try {
                        pipeline.remove(WsClientHandler.class);
                    } catch (NoSuchElementException e) {
                        // the deregistration above has removed it meanwhile
                    }
                }
            }
            if (handshaker != null)
                handshaker.close(channel, new CloseWebSocketFrame());
            channel.deregister();
            channel.close().sync();
            channel = null;
            LogUtils.i("channel.close()");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike close, runs in any state, and ends with setState(State), which neither reconnects nor
     * notifies the listener, so a manual close does not start a reconnect.
     */
    public void closeWS() {
        LogUtils.i("通信中心close: " + state.name() + " channel != null" + (channel != null));
        try {
            // 如果已断开连接或者连接状态异常都可以执行关闭操作
            if (null == channel) return;
            ChannelPipeline pipeline = channel.pipeline();
            if (pipeline != null) {
                pipeline.deregister();
                WsClientHandler wsClientHandler = pipeline.get(WsClientHandler.class);
                if (wsClientHandler != null) {
                    wsClientHandler.release();
                    try {
                        pipeline.remove(WsClientHandler.class);
                    } catch (NoSuchElementException e) {
                        // the deregistration above has removed it meanwhile
                    }
                }
            }
            if (handshaker != null && channel != null)
                handshaker.close(channel, new CloseWebSocketFrame());
            if (channel != null) {
                channel.deregister();
                channel.close().sync();
            }
            channel = null;
            LogUtils.i("channel.close()");
            setState(State.Close);
            if (activityRelease) {// released: no reconnect needs the loop or the pool again
                boot.config().group().shutdownGracefully();
                singlePool.shutdown();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Defaults are a 30000 ms timeout, a 15000 ms sendTimeout and userPeerListener true; a host
     * and a valid port must be set before build().
     */
    public static final class Builder {

        int timeout, sendTimeout;
        String host;
        LoginHeader loginHeader;
        int port;
        URI uri;

        boolean userPeerListener;

        public Builder(LoginHeader loginHeader) {
            AssistCheck.notNull(loginHeader, "LoginHeader must not be null");
            this.loginHeader = loginHeader;
            timeout = 30000;
            sendTimeout = 15000;
            userPeerListener = true;
        }

        public Builder setTimeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder setHost(String host) {
            this.host = host;
            return this;
        }

        public Builder setPort(int port) {
            this.port = port;
            return this;
        }

        public Builder userPeerListener(boolean flag) {
            this.userPeerListener = flag;
            return this;
        }

        /**
         * Checks the host, then the login header and port while building the URI, throwing before
         * any client or Bootstrap exists.
         */
        public WsClient build() {
            AssistCheck.notEmpty(host, "Host must not be null or empty");
            createSocketUri();
            return new WsClient(this);
        }

        private void createSocketUri() {
            AssistCheck.notNull(loginHeader, "LoginHeader must not be null");
            AssistCheck.port(port);
            try {
                uri = new URI("ws://" + host + ":" + port + "/ws");
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException("Host is not valid: " + host, e);
            }
        }

    }

    /**
     * Affects only the current channel; a reconnect builds a new pipeline without it, so it must
     * be called again after each connect. Netty's IdleStateHandler counts in seconds here and
     * fires reader and writer idle events after heartBeat seconds, with all-idle turned off;
     * placed first so it sees all traffic.
     */
    public void setConnectionLostTimeout(int heartBeat) {
        if (channel != null) {
            channel.pipeline().addFirst(new IdleStateHandler(heartBeat, heartBeat, 0));
        }
    }

    /**
     * Changes the cookie on the current login header object, which connectServer may replace on
     * its next attempt.
     */
    public WsClient resetCookie(String cookie) {
        loginHeader.setCookie(cookie);
        return this;
    }

    /**
     * When connected, every call forces a reconnect. When not connected, the same happens only
     * once 2 × timeout has passed since the last forced one: with timeout 30000 and the last at
     * 100000 ms, a check at 150000 (gap 50000 < 60000) returns, while one at 170000 (gap 70000)
     * forces it.
     */
    public void checkConnect() {
        long curTime = System.currentTimeMillis();
        if (state != State.Connected) {
            LogUtils.d("通信中心正在连接中……");
            if (curTime - lastConnectedTime < timeout * 2) {
                return;
            } else {
                LogUtils.d("超时");
            }
        }
        lastConnectedTime = curTime;
        setState(WsClient.State.Close, "通信中心重新创建连接1");
    }
}
