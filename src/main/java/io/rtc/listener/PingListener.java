/*
 * Callback for a pong reply, identified by peer id and target.
 */
package io.rtc.listener;

public interface PingListener {
    void pong (String id,String target);
}
