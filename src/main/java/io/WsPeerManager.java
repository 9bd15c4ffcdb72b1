/*
 * A single instance, created when the class loads, exposes one cached pool that makes threads when
 * needed and reuses idle ones. getInstance always returns that same instance.
 */
package io;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the thread pool on which received messages are handled.
 */
public class WsPeerManager {

    private static final WsPeerManager instance = new WsPeerManager();

    public final ExecutorService blockingThreadPool = Executors.newCachedThreadPool();

    private WsPeerManager() {
    }

    public static WsPeerManager getInstance() {
        return instance;
    }
}
