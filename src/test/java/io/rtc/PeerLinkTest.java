/*
 * Takes one peer link between side A in this JVM and side B, which P2pExample runs in a child JVM,
 * through a SignalServer started here. The tests run in their Order and share static state (the
 * link's passID, the current task and A's client), so each relies on what earlier ones left; order
 * 6 waits on the unlinked pass registered in order 1. A background thread queues the far end's
 * stdout lines for awaitFar, and Dispatcher listeners queue connect, close and pong events for
 * nextEvent.
 */
package io.rtc;

import static io.rtc.example.P2pExample.A;
import static io.rtc.example.P2pExample.B;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import io.mitaren.WsClient;
import io.rtc.dao.PeerHelper;
import io.rtc.dao.PeerManager;
import io.rtc.example.P2pExample;
import io.rtc.example.P2pExample.ExampleTask;
import io.rtc.listener.OnPeerConnectListener;
import io.rtc.model.ChannelInfo;
import io.rtc.task.BaseTask;
import io.rtc.task.PeerTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import signal.SignalServer;

/**
 * One link from this JVM (a) to the example's far end b in a second JVM, taken through its life.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PeerLinkTest {

    static SignalServer server;
    static Process farEnd;
    static final BlockingQueue<String> farLines = new LinkedBlockingQueue<>();
    static final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    static WsClient client;
    static String passID;
    static String lonelyPassID;
    static long lonelyStart;
    static ExampleTask task;

    @BeforeAll
    static void start() throws Exception {
        server = new SignalServer(30);
        int port = server.start(0);
        // The far end's stderr goes to a log file, so only its stdout lines reach farLines.
        farEnd = P2pExample.process("b", "" + port).redirectError(new File("target/far-end.log")).start();
        new Thread(() -> new BufferedReader(new InputStreamReader(farEnd.getInputStream())).lines()
                .forEach(farLines::add)).start();
        // B must be up before A logs in and requests the link in order 1.
        awaitFar("ready");
        client = P2pExample.login(A, port);
        // Set on the Dispatcher singleton, so every peer in this JVM reports to these listeners.
        Dispatcher.getInstance().setOnPeerConnectListener(new OnPeerConnectListener() {
            public void connected(String id, String target) {
                events.add("connected " + target);
            }

            public void closed(String id, String target) {
                events.add("closed " + target);
            }
        });
        Dispatcher.getInstance().setPingListener((id, target) -> events.add("pong " + id + " " + target));
    }

    @AfterAll
    static void stop() throws Exception {
        // Closes the far end's standard input and gives it up to 10 s to end before this side's
        // client and the server go.
        farEnd.getOutputStream().close();
        farEnd.waitFor(10, TimeUnit.SECONDS);
        client.release();
        client.closeWS();
        server.stop();
    }

    /**
     * Drops every line that does not end with the text. Each poll waits 10 s, so this fails only
     * after 10 s with no line at all, not after 10 s in total.
     */
    static void awaitFar(String text) throws InterruptedException {
        for (String line; (line = farLines.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (line.endsWith(text)) {
                return;
            }
        }
        fail("far end never printed " + text);
    }

    static String nextEvent() throws InterruptedException {
        return events.poll(10, TimeUnit.SECONDS);
    }

    static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    @Order(1)
    void linkOpensChannelAndConnectsBothPeers() throws Exception {
        // A second pass, to nobody_1, is registered and timed now but never linked, so order 6 can
        // check its time-out.
        lonelyPassID = PeerManager.RegisteredPassID(A, "nobody_1");
        lonelyStart = System.currentTimeMillis();
        passID = PeerManager.RegisteredPassID(A, B);
        // Code 1, as in WsClientTest, marks an answered request.
        assertEquals(1, P2pExample.requestLink(client, B, passID).getCode());
        task = new ExampleTask(A, B, "files", passID);
        task.setSendType(BaseTask.SendType.FILE);
        task.connect();
        task.await("read");
        assertEquals(Peer.State.PeerConnected, PeerHelper.getPeer(passID).getState());
        assertEquals("connected " + B, nextEvent());
        awaitFar("connected " + A);
        // hasPeer is directional: this JVM holds the peer as A to B, not as B to A.
        assertTrue(PeerHelper.hasPeer(A, B));
        assertFalse(PeerHelper.hasPeer(B, A));
    }

    @Test
    @Order(2)
    void textAndFileReachFarEndAndItsRepliesComeBack() throws Exception {
        assertTrue(task.sendTextData(bytes("hello")));
        awaitFar("text files hello");
        assertEquals("text echo:hello", task.await("text"));
        assertTrue(task.sendData(new byte[3000], true));
        awaitFar("file files 3000 bytes");
        task.await("data 3000 bytes");
        // Sent is 5 bytes of hello plus 3000, giving 3005. Received holds only the 3000-byte data
        // reply, not the text echo.
        assertEquals(3005, task.getSendDataSize());
        assertEquals(3000, task.getRecvDataSize());
    }

    /**
     * A released task gives its FILE channel back, and a reader on that channel obeys the
     * send-type rule. A new unlabelled task on the same pass then takes that very channel and its
     * label.
     */
    @Test
    @Order(3)
    void releasedFileChannelIsGivenToTheNextTask() throws Exception {
        ChannelInfo channel = task.getChannelInfo();
        task.release();
        assertFalse(task.sendTextData(bytes("closed task")));
        // Polls at most 100 × 50 ms = 5 s for the channel to go back to Ready.
        for (int i = 0; i < 100 && channel.getState() != ChannelInfo.State.Ready; i++) {
            Thread.sleep(50);
        }
        assertEquals(ChannelInfo.State.Ready, channel.getState());

        // a FILE task sends only on an Operate channel, a TEXT task on any
        ExampleTask reader = new ExampleTask(A, B, true, "files");
        reader.setChannelInfo(channel);
        reader.setSendType(BaseTask.SendType.FILE);
        assertFalse(reader.sendTextData(bytes("refused")));
        reader.setSendType(BaseTask.SendType.TEXT);
        assertTrue(reader.sendTextData(bytes("text rule")));
        awaitFar("text files text rule");
        // Without this pause, the echo could reach the task made next and be taken for that task's
        // own text reply.
        Thread.sleep(500); // its echo finds no task here

        task = new ExampleTask(A, B, null, passID);
        task.setSendType(BaseTask.SendType.FILE);
        task.connect();
        task.await("read");
        // The unlabelled task took the freed files channel, keeping its label and the same
        // ChannelInfo object.
        assertEquals("files", task.getLabel());
        assertSame(channel, task.getChannelInfo());
        assertTrue(task.sendTextData(bytes("again")));
        assertEquals("text echo:again", task.await("text"));
    }

    @Test
    @Order(4)
    void moreChannelsOpenOnTheConnectedPeer() throws Exception {
        // A new label opens another channel on the peer that is already connected.
        ExampleTask chat = new ExampleTask(A, B, "chat", passID);
        chat.setSendType(BaseTask.SendType.TEXT);
        chat.connect();
        chat.await("read");
        assertTrue(chat.sendTextData(bytes("hi")));
        awaitFar("text chat hi");
        assertEquals("text echo:hi", chat.await("text"));

        // "files" and "chat" are in use, so an unlabelled FILE task is given a new channel
        ExampleTask spare = new ExampleTask(A, B, null, passID);
        spare.setSendType(BaseTask.SendType.FILE);
        spare.connect();
        spare.await("read");
        assertNotSame(task.getChannelInfo(), spare.getChannelInfo());
        assertNotSame(chat.getChannelInfo(), spare.getChannelInfo());
        assertEquals(Peer.State.PeerConnected, PeerHelper.getPeer(passID).getState());
    }

    @Test
    @Order(5)
    void pingIsAnsweredWithPong() throws Exception {
        // ping takes the pass and a channel label, and the pong listener gets A then B; an unknown
        // label makes ping return false.
        assertTrue(Dispatcher.getInstance().ping(passID, "files"));
        assertEquals("pong " + A + " " + B, nextEvent());
        assertFalse(Dispatcher.getInstance().ping(passID, "no-such-label"));
    }

    /**
     * Waits out the unlinked pass's time-out, then checks that only that pass left PeerHelper and
     * PeerManager while the live link stayed. It also checks that no thread with java.util.Timer's
     * default Timer- name remains anywhere in the JVM.
     */
    @Test
    @Order(6)
    void peerThatNeverConnectsIsClosedAfterTimeout() throws Exception {
        // Sleeps until 2 s past PeerTask.TIMEOUT, counted from the registration in order 1. If
        // that moment has already passed, the negative remainder becomes 0.
        Thread.sleep(Math.max(0, lonelyStart + PeerTask.TIMEOUT + 2000 - System.currentTimeMillis()));
        assertNull(PeerHelper.getPeer(lonelyPassID));
        assertNull(PeerManager.getRdP2pTask(lonelyPassID));
        assertNotNull(PeerHelper.getPeer(passID));
        assertNotNull(PeerManager.getRdP2pTask(passID));
        // neither task's timer thread is left behind
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Timer-")));
    }

    @Test
    @Order(7)
    void releaseMessageClosesTheFarEndAndTheTaskIsTold() throws Exception {
        // B is told to release the link; the far end closes, and the task here gets error 702.
        P2pExample.sendRelease(B, passID);
        awaitFar("closed " + A);
        assertEquals("error 702 与服务器断开连接！", task.await("error"));
        // The local peer is closed on its own call. Only then does the closed event for B arrive
        // and the pass leave both registries.
        PeerHelper.closePeer(passID);
        assertEquals("closed " + B, nextEvent());
        assertFalse(PeerHelper.hasPeer(A, B));
        assertNull(PeerManager.getRdP2pTask(passID));
    }

    @Test
    @Order(8)
    void teardownReleasesEveryPeerAndTask() throws Exception {
        // Four unlinked passes, nobody_0 to nobody_3, give the bulk teardown something to clear.
        String[] ids = new String[4];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = PeerManager.RegisteredPassID(A, "nobody_" + i);
        }
        ExampleTask waiting = new ExampleTask(A, "nobody_0", "never", ids[0]);
        waiting.connect();
        // Closing the channel and then releasing the hole ends the waiting task with error 702 and
        // removes its peer.
        PeerHelper.closeChannel("never", ids[0]);
        PeerHelper.makeHoleRelease(ids[0]);
        assertEquals("error 702 与服务器断开连接！", waiting.await("error"));
        assertNull(PeerHelper.getPeer(ids[0]));
        // PeerHelper's peers and PeerManager's tasks are cleared by separate calls, and each is
        // checked empty.
        PeerHelper.closeAllPeer();
        assertEquals(0, PeerHelper.peerSize());
        PeerManager.CloseAllPeer();
        assertEquals(0, PeerManager.getTaskCount());

        String fresh = PeerManager.RegisteredPassID(A, "nobody_9");
        // releasePeer also drops a pass registered after the bulk close.
        PeerHelper.releasePeer();
        assertNull(PeerHelper.getPeer(fresh));
        assertNull(PeerManager.getRdP2pTask(fresh));

        // After Rtc is released, a new registration still yields a peer, in PcCreatted state.
        Rtc.getInstance().Release();
        fresh = PeerManager.RegisteredPassID(A, "nobody_10");
        Peer last = PeerHelper.getPeer(fresh);
        assertEquals(Peer.State.PcCreatted, last.getState());
        PeerHelper.closePeer(fresh);

        // a candidate that comes after the teardown is dropped quietly
        for (int i = 0; i < 50 && last.connection != null; i++) {
            // Waits at most 50 × 50 ms = 2.5 s for the closed peer's connection field to become
            // null.
            Thread.sleep(50);
        }
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        // An exception on any thread is recorded rather than printed, so a failure on a background
        // thread still fails the assertion below.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        last.toReceiveCandidate(new JSONObject().put("id", "0").put("label", 0).put("candidate", "candidate:1 1 udp 1 10.77.0.1 9 typ host"));
        Thread.sleep(500);
        // Reset before the assertion, so a failed check does not leave this handler in place.
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(List.of(), uncaught);
    }
}
