/*
 * Declares a request to another client in a blocking form and a callback form, and the factory
 * that turns a Request into such a call.
 */
package io.mitaren;

/**
 * One request to another client through the signalling server.
 */
public interface Call {

    /**
     * Sends and waits for the answer or the time-out.
     */
    Response execute();

    /**
     * Sends and hands the answer to the callback on another thread.
     */
    void enqueue(TCall<Response> responseCallback);

    interface Factory {
        Call newCall(Request request);
    }
}
