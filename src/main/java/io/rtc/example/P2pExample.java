/*
 * Runs an end-to-end exchange across three roles. The parent starts the signalling server,
 * launches b and then a as child processes, and exits with the sum of their codes. Each child logs
 * in, sets its listeners and runs its script. a registers a passID, asks b by RPC to link on it,
 * and drives ExampleTask objects whose callbacks fill a queue that await reads in order. b only
 * reacts, and it ends when its standard input closes.
 */
package io.rtc.example;

import io.mitaren.Content;
import io.mitaren.LoginHeader;
import io.mitaren.Mitaren;
import io.mitaren.Request;
import io.mitaren.Response;
import io.mitaren.ServerCmdListener;
import io.mitaren.WsClient;
import io.mitaren.WsConnectListener;
import io.rtc.Dispatcher;
import io.rtc.dao.PeerHelper;
import io.rtc.dao.PeerManager;
import io.rtc.listener.OnPeerConnectListener;
import io.rtc.model.ChannelInfo;
import io.rtc.task.BaseTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import signal.SignalServer;

/**
 * An example caller. With no arguments it starts the stand-in signalling server and two
 * processes of this class: b links when asked and answers each text and file on the same channel;
 * a links to b, sends a text and a file, frees the channel and sends again on it, pings b and
 * closes the peer. Run it inside a network namespace with a non-loopback address (see README).
 * Its own lines go to stdout; the library's log goes to stderr.
 */
public class P2pExample {

    public static final String A = "alice_1";
    public static final String B = "bob_1";

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            SignalServer server = new SignalServer(30);
            // Both children are given the port this call returns.
            int port = server.start(0);
            // b is started first so it is likely to be logged in when a asks; requestLink still
            // retries in case it is not.
            Process b = start("b", port);
            Process a = start("a", port);
            int code = a.waitFor();
            // b loops until its input ends, so closing this pipe after a exits is what stops b.
            b.getOutputStream().close();
            code += b.waitFor();
            server.stop();
            System.exit(code);
        }
        // In child mode, args[0] is the role and args[1] the server port.
        boolean isA = args[0].equals("a");
        WsClient client = login(isA ? A : B, Integer.parseInt(args[1]));
        if (isA) {
            runA(client);
        } else {
            runB(client);
        }
        client.release();
        client.closeWS();
        System.exit(0);
    }

    /**
     * A process of this class, in this JVM's java and class path, with these arguments.
     */
    public static ProcessBuilder process(String... args) {
        // Falls back to java on the PATH when the current command is unknown. The class path is
        // copied so the child loads the same classes.
        List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"),
                "-cp", System.getProperty("java.class.path"), P2pExample.class.getName()));
        command.addAll(List.of(args));
        return new ProcessBuilder(command);
    }

    private static Process start(String role, int port) throws Exception {
        // Standard output is shared with the parent, so both roles' own lines interleave in one
        // console; each role's library log goes to its own file under target.
        return process(role, "" + port)
                .redirectOutput(ProcessBuilder.Redirect.INHERIT)
                .redirectError(new File("target/example-" + role + ".log"))
                .start();
    }

    /**
     * The role shown by print; login sets it, so lines printed before login show empty brackets.
     */
    private static String me = "";

    static void print(String line) {
        System.out.println("[" + me + "] " + line);
    }

    public static WsClient login(String id, int port) throws InterruptedException {
        me = id;
        CountDownLatch connected = new CountDownLatch(1);
        WsClient client = new WsClient.Builder(new LoginHeader()).setHost("127.0.0.1").setPort(port).build();
        client.addClientConnectLisener(new WsConnectListener() {
            @Override
            public boolean isDeviceUser(String accessId) {
                return accessId.equals("alice") || accessId.equals("bob");
            }

            @Override
            public String getDeviceId() {
                return id;
            }

            @Override
            public String getCookie() {
                return "example";
            }

            @Override
            public void change(WsClient.State state, String info) {
                // Only Connected opens the latch, so a login that never connects surfaces as the
                // ten-second timeout below.
                if (state == WsClient.State.Connected) {
                    connected.countDown();
                }
            }
        });
        // Set before connecting, so the static enqueue helper used by sendRelease has a client.
        Mitaren.setWsClient(client);
        client.connectServer();
        if (!connected.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("login failed");
        }
        return client;
    }

    /**
     * The far end: links when asked and answers on the same channel, until its input closes.
     */
    static void runB(WsClient client) throws Exception {
        Dispatcher dispatcher = Dispatcher.getInstance();
        dispatcher.setOnPeerConnectListener(new OnPeerConnectListener() {
            @Override
            public void connected(String id, String target) {
                print("connected " + target);
            }

            @Override
            public void closed(String id, String target) {
                print("closed " + target);
            }
        });
        dispatcher.setActivatedMsgListener(received -> {
            // Each received message gets a new reply task on the sender's label and passID. Its
            // channel is looked up directly, so the answer goes back on the channel the message
            // came on.
            ExampleTask reply = new ExampleTask(received.getId(), received.getTarget(), true, received.getLabel());
            reply.setPassID(received.getPassId());
            reply.setSendType(BaseTask.SendType.TEXT);
            reply.setChannelInfo(PeerHelper.getChannelByLabel(received.getLabel(), received.getPassId()));
            if (received.getFile() != null) {
                print("file " + received.getLabel() + " " + received.getFile().length + " bytes");
                // A file is echoed unchanged; text comes back prefixed, so hello returns as
                // echo:hello.
                reply.sendData(received.getFile(), true);
            } else {
                print("text " + received.getLabel() + " " + received.getData());
                reply.sendTextData(("echo:" + received.getData()).getBytes(StandardCharsets.UTF_8));
            }
        });
        client.addServerCmdListener(new ServerCmdListener() {
            @Override
            public void onReceiceRequestData(JSONObject requestData) {
                // Content is JSON text inside the frame, so it is parsed again; getString throws
                // if Body or passID is missing.
                JSONObject body = new JSONObject(requestData.getString("Content")).getJSONObject("Body");
                PeerManager.createTask(B, requestData.getString("From"), body.getString("passID"));
            }

            @Override
            public void onReceiveData(JSONObject data) {
                print("data " + data);
            }
        });
        // The link is made before the answer, so the offer that follows finds its peer.
        client.addClientRequestLisener(request -> {
            String passID = request.getBody().optString("passID");
            PeerManager.createTask(B, request.getFrom(), passID);
            // The answer carries the same passID back to the asker.
            request.response(new JSONObject().put("passID", passID));
        });
        print("ready");
        // -1 means end of stream, which happens when the parent closes the pipe.
        while (System.in.read() != -1) {
            // runs until its input closes
        }
    }

    /**
     * Asks target to link on passID; the far end may still be logging in.
     */
    public static Response requestLink(WsClient client, String target, String passID) throws InterruptedException {
        Response answer = null;
        // Up to 50 tries, 200 ms apart (about 10 seconds), until an answer has code 1. The last
        // answer is returned even if it failed.
        for (int i = 0; i < 50 && (answer == null || answer.getCode() != 1); i++) {
            Thread.sleep(200);
            answer = client.newCall(new Request.Builder().to(target)
                    .reqrpc(new Content.Builder(Content.ReceiveType.Request)
                            .body(new JSONObject().put("cmdName", "RequestPassID").put("passID", passID)).build())
                    .build()).execute();
        }
        return answer;
    }

    /**
     * Tells the far end to close its peer of passID.
     */
    public static void sendRelease(String target, String passID) {
        // Sent without waiting and with a null callback, so no answer is handled.
        Mitaren.wsClientSendDataEnqueue(new Request.Builder().to(target)
                .reqrpc(new Content.Builder(Content.ReceiveType.Peer)
                        .body(new JSONObject().put("Type", "release").put("PassId", passID)).build())
                .build(), null);
    }

    static void runA(WsClient client) throws Exception {
        BlockingQueue<String> pongs = new LinkedBlockingQueue<>();
        // Each Pong's target is queued, so the ping at the end can wait for it.
        Dispatcher.getInstance().setPingListener((id, target) -> pongs.add(target));
        String passID = PeerManager.RegisteredPassID(A, B);
        print("link request answered: " + requestLink(client, B, passID).getCode());

        ExampleTask task = new ExampleTask(A, B, "example", passID);
        task.setSendType(BaseTask.SendType.FILE);
        // Waits for the read event, which the Dispatcher sends once the channel is open.
        task.connect();
        task.await("read");
        print("channel " + task.getLabel() + " open");
        task.sendTextData("hello".getBytes(StandardCharsets.UTF_8));
        print("b answered " + task.await("text"));
        // 4096 zero bytes; b echoes them, so the task then hears data 4096 bytes.
        task.sendData(new byte[4096], true);
        print("b answered " + task.await("data"));

        // Kept before release so its state can still be watched once the task lets go of it.
        ChannelInfo channel = task.getChannelInfo();
        task.release();
        // Polls up to 100 times, 50 ms apart, for the Ready state set by the far side's
        // FreeFileChannelAnswer, so the next task can get the freed channel; the printed
        // comparison checks that it did.
        for (int i = 0; i < 100 && channel.getState() != ChannelInfo.State.Ready; i++) {
            Thread.sleep(50);
        }
        // A null label is what makes createChannelByLabel hand out the peer's free file channel.
        ExampleTask again = new ExampleTask(A, B, null, passID);
        again.setSendType(BaseTask.SendType.FILE);
        again.connect();
        again.await("read");
        print("freed channel reused: " + again.getLabel().equals(task.getLabel()));
        again.sendTextData("again".getBytes(StandardCharsets.UTF_8));
        print("b answered " + again.await("text"));

        Dispatcher.getInstance().ping(passID, again.getLabel());
        print("pong from " + pongs.poll(10, TimeUnit.SECONDS));

        // b is told to close its side before a closes its own; the sleep gives the release time to
        // go out before exit.
        sendRelease(B, passID);
        PeerHelper.closePeer(passID);
        print("peer closed");
        Thread.sleep(500);
    }

    /**
     * A task that queues what it hears.
     */
    public static class ExampleTask extends BaseTask {
        /**
         * Filled by the callbacks on the Dispatcher's thread and drained by await on the script's
         * thread.
         */
        public final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        public ExampleTask(String id, String target, String label, String passID) {
            super(id, target, label, passID);
        }

        public ExampleTask(String id, String target, boolean isActivity, String label) {
            super(id, target, isActivity, label, TIME_OUT);
        }

        @Override
        protected void onRead() {
            events.add("read");
        }

        @Override
        protected void onData(byte[] data) {
            events.add("data " + data.length + " bytes");
        }

        @Override
        protected void onMessage(String data) {
            events.add("text " + data);
        }

        @Override
        protected void onError(int code, String desc) {
            events.add("error " + code + " " + desc);
        }

        /**
         * @return the next event, which must start with kind
         */
        public String await(String kind) throws InterruptedException {
            // Waits at most 10 seconds. A missing event, or one of another kind, throws, so events
            // must arrive in the scripted order.
            String event = events.poll(10, TimeUnit.SECONDS);
            if (event == null || !event.startsWith(kind)) {
                throw new IllegalStateException("expected " + kind + ", got " + event);
            }
            return event;
        }
    }
}
