/*
 * Coordinates a two-step shutdown between threads: a volatile flag is set for a worker to poll,
 * and the worker counts down a one-shot latch that the requester waits on.
 */
package de.valvitec.papp.server.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class ShutdownSynchronizer {

    private volatile boolean shutdownRequested = false;
    private final CountDownLatch latch = new CountDownLatch(1);

    public boolean isShutdownRequested() {
        return shutdownRequested;
    }

    public void requestShutdown() {
        shutdownRequested = true;
    }

    public void confirmShutdown() {
        latch.countDown();
    }

    public boolean waitOnShutDown(int timeout, @NotNull TimeUnit timeoutUnit) {
        try {
            return latch.await(timeout, timeoutUnit);
        } catch (InterruptedException e) {
            // An interrupt is reported as false, the same as a timeout.
            return false;
        }
    }

}
