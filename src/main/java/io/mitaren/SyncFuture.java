/*
 * One thread waits in get while another delivers with setResponse. The latch opens only once, and
 * the volatile field makes the delivered value visible to the waiter.
 */
package io.mitaren;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Holds the answer of one blocking call.
 */
public class SyncFuture<T> {

    private final CountDownLatch latch = new CountDownLatch(1);
    private volatile T response;

    /**
     * @return the answer, or null when none came in time
     */
    public T get(long timeout, TimeUnit unit) throws InterruptedException {
        if (latch.await(timeout, unit)) {
            return response;
        }
        return null;
    }

    public void setResponse(T response) {
        this.response = response;
        latch.countDown();
    }
}
