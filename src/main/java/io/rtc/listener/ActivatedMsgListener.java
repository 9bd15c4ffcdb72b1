/*
 * Callback that receives an IActivatedTask carrying a peer's incoming text or file bytes.
 */
package io.rtc.listener;

import io.rtc.task.IActivatedTask;

public interface ActivatedMsgListener {
    void onReceive(IActivatedTask receiveTask);
}
