/*
 * Keeps process-wide static state: one signalling client, which must be set before any enqueue,
 * and an auto-connect flag that starts false.
 */
package io.mitaren;

/**
 * Holds the program's signalling client; the peers send their signalling through it.
 */
public class Mitaren {

    private static WsClient wsClient;
    private static boolean autoConnect = false;

    private Mitaren() {
    }

    public static WsClient getWsClient() {
        return wsClient;
    }

    public static void setWsClient(WsClient client) {
        wsClient = client;
    }

    /**
     * Whether a closed link is connected again after the client's timeout.
     */
    public static boolean isAutoConnect() {
        return autoConnect;
    }

    public static void setAutoConnect(boolean auto) {
        autoConnect = auto;
    }

    public static void wsClientSendDataEnqueue(Request request, TCall<Response> responseCallback) {
        // Builds a call on the shared client and sends it without waiting; the answer reaches the
        // callback.
        wsClient.newCall(request).enqueue(responseCallback);
    }
}
