/*
 * What ActivatedMsgListener receives: ids, label, passID and the text or file payload.
 */
package io.rtc.task;

public interface IActivatedTask {
    String getId();
    String getTarget();
    String getLabel();
    String getPassId();
    String getData();
    byte[] getFile();
}
