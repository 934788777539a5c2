// Stand-in for Fresco's DataSource: the result of one image fetch, once it has finished.
package com.facebook.datasource;

import java.util.concurrent.Executor;

public interface DataSource<T> {
    /** The result, or null while the fetch runs, after it failed or once closed. */
    T getResult();

    boolean close();

    /** The subscriber hears, on executor, when the fetch has finished. */
    void subscribe(DataSubscriber<T> subscriber, Executor executor);
}
