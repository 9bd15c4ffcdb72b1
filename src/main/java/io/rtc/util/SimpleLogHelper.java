/*
 * Keeps one lazily created logger that writes each message to LogUtils and passes it to every
 * registered listener. Listeners added with register get each later log line until they are
 * removed with unRegister.
 */
package io.rtc.util;

import io.mitaren.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class SimpleLogHelper {

    private static final String TAG = "PeerTest";

    private static volatile SimpleLogHelper instance;

    // log model
    private List<LogModel> logModels = new ArrayList<>();

    /**
     * The second null check runs under the class lock, and the volatile field lets other threads
     * see the finished instance.
     */
    public static SimpleLogHelper getInstance() {
        if (null == instance) {
            synchronized (SimpleLogHelper.class) {
                if (null == instance) {
                    instance = new SimpleLogHelper();
                }
            }
        }

        return instance;
    }

    public void register(LogModel logModel) {
        logModels.add(logModel);
    }

    public void unRegister(LogModel logModel) {
        logModels.remove(logModel);
    }

    public void log(String tag, String content) {
        // Listeners get the tag and content, so tag "A" and content "x" become "\nA=>x", while
        // LogUtils.d gets only the content.
        String line = StringFormatUtil.format("\n{}=>{}", tag, content);
        LogUtils.d(content);
        for (LogModel logModel : logModels) {
            logModel.onLog(line);
        }
    }

    public interface LogModel {
        void onLog(String log);
    }
}
