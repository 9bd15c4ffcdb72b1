/*
 * Tests WsClient against a SignalServer run in this JVM, started once before all tests and stopped
 * after them. Each Client is a WsConnectListener that queues the name of every state it is told
 * of, so a test reads those states in order with a 5-second wait. Mitaren's auto-connect flag and
 * its current WsClient are static and shared across tests, so any test that turns auto-connect on
 * turns it off again.
 */
package io.mitaren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.timeout.IdleStateHandler;
import io.rtc.model.BaseBody;
import io.rtc.model.ErrorResponse;
import io.rtc.model.SdkRequest;
import io.rtc.util.SimpleLogHelper;
import io.rtc.util.StringFormatUtil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import signal.SignalServer;

class WsClientTest {

    static SignalServer server;
    static int port;

    @BeforeAll
    static void startServer() {
        // The 3 is the server's heart in seconds, as the test comments below say; the 4- and
        // 4.5-second sleeps are sized to outlast it.
        server = new SignalServer(3);
        // Passes 0 and keeps the port that start returns, so every Client's builder finds the
        // server through the static port field.
        port = server.start(0);
    }

    @AfterAll
    static void stopServer() {
        // Also reset here because a test that fails an assertion never reaches its own reset line.
        Mitaren.setAutoConnect(false);
        server.stop();
    }

    /**
     * A client that records its state changes; users named eve are refused as peers.
     */
    static class Client implements WsConnectListener {
        final String id;
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        final WsClient ws;

        Client(String id) {
            this.id = id;
            // Only builds the client; nothing is sent until connectServer, so a Client used
            // without it, as carol_3 is, stays offline.
            ws = new WsClient.Builder(new LoginHeader()).setHost("127.0.0.1").setPort(port).setTimeout(300).build();
            // Registered before any connectServer call, so the first Connected report is always
            // queued.
            ws.addClientConnectLisener(this);
        }

        public boolean isDeviceUser(String accessId) {
            return !accessId.equals("eve");
        }

        /**
         * Sent as the ID field of the Target header; new Client(null) gives a null id here, and
         * the server refuses that login.
         */
        public String getDeviceId() {
            return id;
        }

        public String getCookie() {
            return "cookie-" + id;
        }

        /**
         * Only the state name is kept and the info text is dropped, so tests compare against names
         * such as Connected and Close.
         */
        public void change(WsClient.State state, String info) {
            events.add(state.name());
        }

        String next() throws InterruptedException {
            // Returns null when no report comes within 5 seconds, so a missing state fails the
            // assertEquals instead of hanging the test.
            return events.poll(5, TimeUnit.SECONDS);
        }
    }

    /**
     * Fails the caller unless the very first report is Connected. That report is consumed here, so
     * later checks on events see only what came after it.
     */
    static Client connected(String id) throws InterruptedException {
        Client client = new Client(id);
        client.ws.connectServer();
        assertEquals("Connected", client.next());
        return client;
    }

    static Request request(String to, JSONObject body) {
        return new Request.Builder().to(to).reqrpc(new Content.Builder(Content.ReceiveType.Request).body(body).build()).build();
    }

    /**
     * Checks that the login headers come from getCookie and getDeviceId, and that the link
     * outlives the server's heart.
     */
    @Test
    void connectSendsLoginHeadersAndKeepsTheLinkChecked() throws Exception {
        Client alice = connected("alice_1");
        assertEquals("cookie-alice_1", alice.ws.headers.get("Cookie"));
        assertEquals("alice_1", new JSONObject(alice.ws.headers.get("Target")).getString("ID"));
        // the server drops a client that is silent for its 3 s heart: the ACKs keep this one
        Thread.sleep(4500);
        // 4.5 s is 1.5 s past the 3 s heart. The empty events queue below means no Close and no
        // reconnect happened in that time.
        assertNotNull(alice.ws.channel.pipeline().get(IdleStateHandler.class));
        assertEquals(WsClient.State.Connected, alice.ws.getState());
        assertNull(alice.events.poll());
        // Every test calls release before closeWS. The released-client test shows that in this
        // order, closing brings no reconnect.
        alice.ws.release();
        alice.ws.closeWS();
    }

    /**
     * With auto-connect on, a login with a null device id gives Close. The second Close shows that
     * the client tried again and was refused again, with no Connected between the two.
     */
    @Test
    void loginWithoutDeviceIdIsRefusedAndRetried() throws Exception {
        Mitaren.setAutoConnect(true);
        Client nobody = new Client(null);
        nobody.ws.connectServer();
        assertEquals("Close", nobody.next());
        assertEquals("Close", nobody.next());
        nobody.ws.release();
        Mitaren.setAutoConnect(false);
    }

    /**
     * Even with auto-connect on, a client that is closed after release stays Close and is not
     * logged in again.
     */
    @Test
    void releasedClientIsNotConnectedAgain() throws Exception {
        Mitaren.setAutoConnect(true);
        Client alice = connected("alice_2");
        Client bob = connected("bob_2");
        alice.ws.release();
        alice.ws.closeWS();
        assertEquals(WsClient.State.Close, alice.ws.getState());
        // within the server's 3 s heart the link is gone there too, and no new login came
        Thread.sleep(4000);
        // After 4 s, which is past the 3 s heart, the server no longer has alice_2, so bob's call
        // to that id gets 404.
        assertEquals(404, bob.ws.newCall(request("alice_2", new JSONObject())).execute().getCode());
        // connected() already took the first Connected, so any Connected left here would be a
        // second login.
        assertFalse(alice.events.contains("Connected"));
        assertEquals(WsClient.State.Close, alice.ws.getState());
        Mitaren.setAutoConnect(false);
    }

    /**
     * Covers calls between two clients: blocking and queued calls are answered by bob's listener,
     * an unknown target gives 404, and a client that never connected gets 400 from execute and 408
     * through enqueue.
     */
    @Test
    void callsAreAnsweredByTheOtherClient() throws Exception {
        Client alice = connected("alice_3");
        Client bob = connected("bob_3");
        // bob answers with the caller's id and the q value, so one reply shows both the routing
        // and the body.
        bob.ws.addClientRequestLisener(req -> req.response(new JSONObject().put("from", req.getFrom())
                .put("echo", req.getBody().getInt("q"))));

        Response answer = alice.ws.newCall(request("bob_3", new JSONObject().put("q", 7))).execute();
        assertEquals(1, answer.getCode());
        JSONObject body = new JSONObject(answer.getBody().getBody());
        assertEquals(7, body.getInt("echo"));
        assertEquals("alice_3", body.getString("from"));

        BlockingQueue<Response> answers = new LinkedBlockingQueue<>();
        // enqueue hands the Response to the callback, and the callback adds it to the queue that
        // the 5-second poll below reads.
        alice.ws.newCall(request("bob_3", new JSONObject().put("q", 8))).enqueue(answers::add);
        answer = answers.poll(5, TimeUnit.SECONDS);
        assertEquals(1, answer.getCode());
        assertEquals(8, new JSONObject(answer.getBody().getBody()).getInt("echo"));

        answer = alice.ws.newCall(request("nobody_3", new JSONObject())).execute();
        assertEquals(404, answer.getCode());
        assertEquals("target not connected", answer.getMessage());

        Client offline = new Client("carol_3");
        // carol_3 never called connectServer. Its execute returns 400 at once, while its enqueue
        // reports 408 only after a wait that stays within the 5 s poll.
        assertEquals(400, offline.ws.newCall(request("bob_3", new JSONObject())).execute().getCode());
        offline.ws.newCall(request("bob_3", new JSONObject())).enqueue(answers::add);
        assertEquals(408, answers.poll(5, TimeUnit.SECONDS).getCode());
    }

    /**
     * bob never answers, so alice's close must complete both pending calls, the queued one and the
     * blocking execute on its own thread, each with code 105.
     */
    @Test
    void callsStillWaitingAreAnsweredWhenTheClientCloses() throws Exception {
        Client alice = connected("alice_5");
        connected("bob_5"); // bob never answers
        BlockingQueue<Response> answers = new LinkedBlockingQueue<>();
        alice.ws.newCall(request("bob_5", new JSONObject())).enqueue(answers::add);
        new Thread(() -> answers.add(alice.ws.newCall(request("bob_5", new JSONObject())).execute())).start();
        Thread.sleep(500);
        alice.ws.release();
        alice.ws.closeWS();
        // long before the 15 s send time-out
        assertEquals(105, answers.poll(2, TimeUnit.SECONDS).getCode());
        assertEquals(105, answers.poll(2, TimeUnit.SECONDS).getCode());
    }

    /**
     * Shows the ways a message reaches bob: a call to his request listener, request data to his
     * server command listener, a pushed frame, and, for Peer content, only the log line that
     * peerLog reads.
     */
    @Test
    void receivedMessagesReachTheirListeners() throws Exception {
        Client alice = connected("alice_4");
        Client eve = connected("eve_4");
        Client bob = connected("bob_4");
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        // The request listener must be told before the server command listener; the two polls
        // below assert that order.
        bob.ws.addClientRequestLisener(req -> heard.add("request " + req.getBody().getString("cmdName")));
        bob.ws.addServerCmdListener(new ServerCmdListener() {
            public void onReceiceRequestData(JSONObject requestData) {
                heard.add("link " + requestData.getString("From"));
            }

            public void onReceiveData(JSONObject data) {
                heard.add("push " + new JSONObject(data.getString("Content")).getString("cmdName"));
            }
        });
        // Peer messages are seen only in the log. In a line that mentions bob_4, the JSON after =>
        // is parsed for its From field.
        SimpleLogHelper.LogModel peerLog = line -> {
            if (line.contains("bob_4")) {
                heard.add("peer " + new JSONObject(line.substring(line.indexOf("=>") + 2)).getString("From"));
            }
        };
        SimpleLogHelper.getInstance().register(peerLog);

        alice.ws.newCall(request("bob_4", new JSONObject().put("cmdName", "RequestPassID"))).enqueue(null);
        assertEquals("request RequestPassID", heard.poll(5, TimeUnit.SECONDS));
        assertEquals("link alice_4", heard.poll(5, TimeUnit.SECONDS));

        // Built by hand and written straight onto alice's Netty channel without newCall. bob
        // receives it as pushed data whose Content field is itself a JSON string.
        JSONObject push = new JSONObject().put("Method", "REQRPC").put("From", "alice_4").put("To", "bob_4")
                .put("Version", Request.VERSION).put("UniqueID", 1)
                .put("Content", new JSONObject().put("cmdName", "TaskList").put("Body", new JSONObject()).toString());
        alice.ws.channel.writeAndFlush(new TextWebSocketFrame(push.toString()));
        assertEquals("push TaskList", heard.poll(5, TimeUnit.SECONDS));

        for (Client sender : new Client[] {eve, alice}) {
            // Mitaren sends through the WsClient set here, so each loop step switches to the next
            // sender. The 300 ms sleep lets one message arrive before that switch.
            Mitaren.setWsClient(sender.ws);
            Mitaren.wsClientSendDataEnqueue(new Request.Builder().to("bob_4").reqrpc(new Content.Builder(
                    Content.ReceiveType.Peer).body(new JSONObject().put("Type", "offer")).build()).build(), null);
            Thread.sleep(300);
        }
        // Only alice's offer reaches bob; eve's is refused, so nothing more shows up in the next
        // 300 ms.
        assertEquals("peer alice_4", heard.poll(5, TimeUnit.SECONDS));
        assertNull(heard.poll(300, TimeUnit.MILLISECONDS));
        SimpleLogHelper.getInstance().unRegister(peerLog);
    }

    @Test
    void modelsSerialise() {
        JSONObject sdk = new JSONObject(new SdkRequest.Builder().from("a").to("b").uuid(5)
                .cmd(SdkRequest.Cmd.Ping).data("label").build().toString());
        assertEquals("a|b|5|Ping|label", String.join("|", sdk.getString("from"), sdk.getString("to"),
                "" + sdk.getLong("uuid"), sdk.getString("cmd"), sdk.getString("data")));
        assertEquals(SdkRequest.Cmd.FreeFileChannel, SdkRequest.Cmd.value("FreeFileChannel"));
        // Names are matched exactly, so the lowercase ping falls back to Error.
        assertEquals(SdkRequest.Cmd.Error, SdkRequest.Cmd.value("ping"));
        // A null info is written as JSON null, not left out.
        assertEquals("{\"code\":3,\"info\":null}", new ErrorResponse(3, null).toString());
        assertEquals("{\"code\":3,\"info\":\"x\"}", new ErrorResponse(3, "x").toJsonObject().toString());
        JSONObject body = new JSONObject(new BaseBody(new ErrorResponse(1, "ok")).toString());
        // 36 is the dashed UUID form: 32 hex digits plus 4 dashes.
        assertEquals(36, body.getString("uuid").length());
        assertEquals("ok", body.getJSONObject("content").getString("info"));
        // Placeholders are filled left to right; with only one argument, the second {} stays as it
        // is.
        assertEquals("1-{}", StringFormatUtil.format("{}-{}", 1));
        // The argument is put in literally, so $1 is not read as a regex group reference.
        assertEquals("$1", StringFormatUtil.format("{}", "$1"));
        // A {} inside an argument is not filled again: the output keeps a{}, and the second
        // placeholder takes b.
        assertEquals("a{}=>b", StringFormatUtil.format("{}=>{}", "a{}", "b"));
    }
}
