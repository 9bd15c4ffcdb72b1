/*
 * A single-method callback that receives one value of type T.
 */
package io.mitaren;

public interface TCall<T> {
    void callback(T t);
}
