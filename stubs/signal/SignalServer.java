/*
 * A small stand-in for the signalling server that io.mitaren.WsClient logs in to.
 * The real server is outside code that is not available here; this one only does
 * what the client needs: the websocket login on /ws (Target header in, Hugo header
 * out), relaying frames between logged-in ids, a "404 ..." reply for an unknown To,
 * and the REQ/ACK link check.
 */
package signal;

import com.google.gson.*;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.*;
import io.netty.channel.group.*;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.*;
import io.netty.handler.codec.http.websocketx.*;
import io.netty.handler.timeout.*;
import io.netty.util.CharsetUtil;
import io.netty.util.concurrent.GlobalEventExecutor;
import io.netty.util.concurrent.ScheduledFuture;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.*;

public class SignalServer {

    static final String SERVER_ID = "signal_server";

    private final int heartSeconds;
    private final Map<String, Channel> clients = new ConcurrentHashMap<>();
    private final ChannelGroup channels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
    private EventLoopGroup boss;
    private EventLoopGroup workers;
    private Channel serverChannel;

    public SignalServer(int heartSeconds) {
        this.heartSeconds = heartSeconds;
    }

    public int start(int port) {
        boss = new NioEventLoopGroup(1);
        workers = new NioEventLoopGroup();
        ServerBootstrap b = new ServerBootstrap()
                .group(boss, workers)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        channels.add(ch);
                        ch.pipeline().addLast(
                                new IdleStateHandler(heartSeconds, 0, 0, TimeUnit.SECONDS),
                                new HttpServerCodec(),
                                new HttpObjectAggregator(1024 * 1024),
                                new Handler());
                    }
                });
        serverChannel = b.bind("127.0.0.1", port).syncUninterruptibly().channel();
        channels.add(serverChannel);
        return ((InetSocketAddress) serverChannel.localAddress()).getPort();
    }

    public void stop() {
        channels.close().awaitUninterruptibly();
        if (boss != null) {
            boss.shutdownGracefully(0, 1, TimeUnit.SECONDS).awaitUninterruptibly();
            workers.shutdownGracefully(0, 1, TimeUnit.SECONDS).awaitUninterruptibly();
        }
    }

    public static void main(String[] args) throws InterruptedException {
        int heart = args.length > 1 ? Integer.parseInt(args[1]) : 30;
        SignalServer server = new SignalServer(heart);
        int port = server.start(Integer.parseInt(args[0]));
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("SignalServer listening on 127.0.0.1:" + port);
        server.serverChannel.closeFuture().sync();
    }

    private static String text(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    /** A frame sent by the server itself (link check REQ, 404 reply); Content is always "{}". */
    private static TextWebSocketFrame serverFrame(String method, JsonElement to, JsonElement version,
                                                  JsonElement uniqueId) {
        JsonObject o = new JsonObject();
        o.addProperty("Method", method);
        o.addProperty("From", SERVER_ID);
        o.add("To", to);
        o.add("Version", version);
        o.add("UniqueID", uniqueId);
        o.addProperty("Content", "{}");
        return new TextWebSocketFrame(o.toString());
    }

    private static void refuse(Channel ch, HttpResponseStatus status, String body) {
        FullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
                Unpooled.copiedBuffer(body + "\n", CharsetUtil.UTF_8));
        res.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=UTF-8");
        res.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, res.content().readableBytes());
        ch.writeAndFlush(res).addListener(ChannelFutureListener.CLOSE);
    }

    /** One per connection: the HTTP login first, then the websocket frames. */
    private class Handler extends SimpleChannelInboundHandler<Object> {
        private WebSocketServerHandshaker handshaker;
        private String id;

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, Object msg) {
            if (msg instanceof FullHttpRequest) {
                login(ctx.channel(), (FullHttpRequest) msg);
            } else if (msg instanceof TextWebSocketFrame) {
                onText(ctx.channel(), ((TextWebSocketFrame) msg).text());
            } else if (msg instanceof PingWebSocketFrame) {
                ctx.writeAndFlush(new PongWebSocketFrame(((PingWebSocketFrame) msg).content().retain()));
            } else if (msg instanceof CloseWebSocketFrame) {
                handshaker.close(ctx.channel(), ((CloseWebSocketFrame) msg).retain());
            }
        }

        private void login(Channel ch, FullHttpRequest req) {
            String path = req.uri().split("\\?", 2)[0];
            if (!req.decoderResult().isSuccess() || !"/ws".equals(path)) {
                refuse(ch, HttpResponseStatus.NOT_FOUND, "only /ws is served here");
                return;
            }
            String loginId = "";
            try {
                JsonObject target = JsonParser.parseString(req.headers().get("Target", "")).getAsJsonObject();
                loginId = text(target, "ID");
            } catch (RuntimeException e) {
                // missing or not a JSON object: refused below
            }
            if (loginId.isEmpty()) {
                refuse(ch, HttpResponseStatus.FORBIDDEN, "missing or invalid Target header");
                return;
            }
            String url = "ws://" + req.headers().get(HttpHeaderNames.HOST, "127.0.0.1") + "/ws";
            handshaker = new WebSocketServerHandshakerFactory(url, null, true).newHandshaker(req);
            if (handshaker == null) {
                WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ch);
                return;
            }
            HttpHeaders extra = new DefaultHttpHeaders().set("Hugo", "{\"Heart\": " + heartSeconds + "}");
            // registered before the answer goes out, so a frame for this id that follows the login finds it
            register(ch, loginId);
            handshaker.handshake(ch, req, extra, ch.newPromise());
        }

        private void register(Channel ch, String newId) {
            id = newId;
            Channel old = clients.put(id, ch);
            if (old != null && old != ch) {
                old.close();
            }
            long period = Math.max(1000, heartSeconds * 1000L / 3);
            ScheduledFuture<?> check = ch.eventLoop().scheduleAtFixedRate(() -> ch.writeAndFlush(
                    serverFrame("REQ", new JsonPrimitive(id), new JsonPrimitive("1.0"),
                            new JsonPrimitive(ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE)))),
                    period, period, TimeUnit.MILLISECONDS);
            ch.closeFuture().addListener(f -> {
                check.cancel(false);
                clients.remove(id, ch);
            });
        }

        private void onText(Channel ch, String frame) {
            JsonObject msg;
            try {
                msg = JsonParser.parseString(frame).getAsJsonObject();
            } catch (RuntimeException e) {
                return; // not a JSON object: ignored
            }
            if ("ACK".equals(text(msg, "Method"))) {
                return; // a client's answer to our REQ link check: taken here, never relayed
            }
            Channel dest = clients.get(text(msg, "To"));
            if (dest != null && dest.isActive()) {
                dest.writeAndFlush(new TextWebSocketFrame(frame));
                return;
            }
            JsonElement sender = msg.has("From") ? msg.get("From") : new JsonPrimitive(id);
            ch.writeAndFlush(serverFrame("404 target not connected", sender, msg.get("Version"), msg.get("UniqueID")));
        }

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            if (evt instanceof IdleStateEvent) {
                ctx.close(); // nothing heard for heartSeconds
            } else {
                super.userEventTriggered(ctx, evt);
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            ctx.close();
        }
    }
}
