/*
 * run always goes to execute, which subclasses supply. setT replaces the payload before the task
 * runs, and setK delivers the result.
 */
package io.mitaren.net;

/**
 * A call run on a thread pool: T is what is sent, K what comes back through setK.
 */
public abstract class AsyncCall<T, K> implements Runnable {

    protected T t;

    public AsyncCall(T t) {
        this.t = t;
    }

    @Override
    public final void run() {
        execute();
    }

    protected abstract void execute();

    public abstract AsyncCall setK(K k);

    public void setT(T t) {
        this.t = t;
    }
}
