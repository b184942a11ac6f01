/*
 * Stand-in for Guava's ListenableFuture (com.google.guava:listenablefuture, brought in by CameraX), which is not
 * on the app's compile classpath here. Same shape as Guava's interface (a Future with addListener), so it stays
 * compatible with the Guava copy that Robolectric puts on the test classpath.
 */
package com.google.common.util.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public interface ListenableFuture<V> extends Future<V> {
    void addListener(Runnable listener, Executor executor);
}
