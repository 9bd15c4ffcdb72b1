package io.rtc.model;

import io.mitaren.util.AssistCheck;
import io.mitaren.util.LogUtils;

import org.webrtc.DataChannel;

/**
 * Holds one WebRTC DataChannel together with its label, the id of the task using it and a usage
 * state. Instances come from Builder, which rejects an empty or null label, and start in Create.
 * Other code moves the state through Ready, Operate and WaitFree with setState. release() marks
 * Close and tears the channel down.
 */
public class ChannelInfo {
    String label;
    DataChannel dataChannel;
    String taskId;
    State state;

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDataChannel(DataChannel dataChannel) {
        this.dataChannel = dataChannel;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    @Override
    public String toString() {
        return "ChannelInfo{" +
                "label='" + label + '\'' +
                ", dataChannel=" + dataChannel +
                ", taskId='" + taskId + '\'' +
                ", state=" + state +
                '}';
    }

    public String getLabel() {
        return label;
    }

    public DataChannel getDataChannel() {
        return dataChannel;
    }

    public String getTaskId() {
        return taskId;
    }

    public State getState() {
        return state;
    }

    ChannelInfo(Builder builder) {
        this.label = builder.label;
        this.dataChannel = builder.dataChannel;
        this.taskId = builder.taskId;
        // Every new instance starts in Create, whatever the builder held.
        setState(State.Create);
    }

    public void setState(State state) {
        this.state = state;
    }

    /**
     * Sets Close, unregisters the observer, closes and disposes the channel, then drops the
     * reference, so a second call returns at the first null check.
     */
    public void release() {
        if (dataChannel == null) {
            return;
        }
        // Concurrent release calls on the same channel object run one at a time.
        synchronized (dataChannel) {
            setState(State.Close);
            if (dataChannel != null) {
                // The state name is captured before close() so the log shows the state the channel
                // had before teardown.
                String closingState = dataChannel.state().name();
                dataChannel.unregisterObserver();
                dataChannel.close();
                dataChannel.dispose();
                dataChannel = null;

                LogUtils.d("释放DataChannel:" + label + " state:" + closingState);
            }
        }
    }

    /**
     * 依次为 不可用，准备，占用，待使用，关闭
     */
    public enum State {
        Create,Ready, Operate, WaitFree, Close;
    }

    public static class Builder {

        String label;
        DataChannel dataChannel;
        String taskId;

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        public Builder dataChannel(DataChannel dataChannel) {
            this.dataChannel = dataChannel;
            return this;
        }

        public Builder taskId(String taskId) {
            this.taskId = taskId;
            return this;
        }

        /**
         * The DataChannel and taskId may be left null; only the label is checked.
         */
        public ChannelInfo build() {
            AssistCheck.notEmpty(label, "label must not be empty or null!");
            return new ChannelInfo(this);
        }
    }

}
