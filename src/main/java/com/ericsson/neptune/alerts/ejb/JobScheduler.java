/*
 * Runs Runnables repeatedly at a fixed rate on a fixed-size pool, with the delay and period in
 * milliseconds; stop cancels them and interrupts running ones.
 */
package com.ericsson.neptune.alerts.ejb;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Scheduler for jobs. Simple wrapper around java.util.concurrent.ScheduledThreadPoolExecutor
 */
public class JobScheduler {

    private ScheduledThreadPoolExecutor executor;

    public JobScheduler(int size) {
        executor = new ScheduledThreadPoolExecutor(size);
    }

    public void start() {
        executor.prestartCoreThread();
    }

    public Future<?> schedule(Runnable runnable, long delay, long period) {
        // A run that overruns its period delays the next run rather than overlapping it, and a run
        // that throws stops all later runs of that task.
        return executor.scheduleAtFixedRate(runnable, delay, period, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        executor.shutdownNow();
    }

    public void purge() {
        executor.purge();
    }

}
