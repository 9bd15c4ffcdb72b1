/*
 * Binds one Request to the client that sends it. Both ways of sending delegate to that client with
 * the client's send timeout, so the call keeps no state beyond the pair.
 */
package io.mitaren;

final class RealCall implements Call {

    private final WsClient client;
    private final Request request;

    private RealCall(WsClient client, Request request) {
        this.client = client;
        this.request = request;
    }

    static RealCall newRealCall(WsClient client, Request request) {
        return new RealCall(client, request);
    }

    @Override
    public Response execute() {
        return client.execute(request, client.sendTimeout);
    }

    @Override
    public void enqueue(TCall<Response> responseCallback) {
        client.enqueue(request, client.sendTimeout, responseCallback);
    }
}
