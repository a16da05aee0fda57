/*
 * Runs the event processor in a loop on one background daemon thread and keeps that thread
 * matching a desired running state. start and stop only flip the volatile shouldBeRunning flag,
 * then ensureWorkerIsInDesiredState compares it with the current WorkerThread and starts, stops or
 * replaces it. Each loop iteration calls processEvents, which returns the delay to sleep before
 * the next iteration. A WorkerThread is single-use, so any restart creates a new one and swaps it
 * into the AtomicReference.
 */
package org.alfresco.event.outbox;

import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OutboxWorker {

    private final EventProcessor eventProcessor;
    private volatile boolean shouldBeRunning = false;

    /**
     * Stays non-null after the first start, even once that thread has ended; a later start then
     * takes the restart path.
     */
    private final AtomicReference<WorkerThread> workerThread = new AtomicReference<>();

    public OutboxWorker(EventProcessor eventProcessor)
    {
        this.eventProcessor = eventProcessor;
    }

    public void start()
    {
        shouldBeRunning = true;
        ensureWorkerIsInDesiredState();
    }

    public void stop()
    {
        shouldBeRunning = false;
        ensureWorkerIsInDesiredState();
    }

    public boolean isRunning() {
        WorkerThread currentWorkerThread = workerThread.get();
        return currentWorkerThread != null && currentWorkerThread.isRunning();
    }

    /**
     * A thread that ended on its own, after an Error or an interrupt, is alive no longer, so with
     * shouldBeRunning still true it is replaced. A dead thread while stopped is left alone.
     */
    public void ensureWorkerIsInDesiredState() {
        WorkerThread currentThread = workerThread.get();
        if(currentThread == null)
        {
            if(shouldBeRunning) startWorkerThread();
        }
        else if(currentThread.isRunning())
        {
            if(!shouldBeRunning) stopWorkerThread(currentThread);
        }
        else if(shouldBeRunning)
        {
            restartWorkerThread(currentThread);
        }
    }

    private void startWorkerThread() {
        var newWorker = new WorkerThread(eventProcessor::processEvents);
        // If two callers race from the empty state, the compare-and-set lets only one install and
        // start its thread; the loser's thread object is never started.
        if(workerThread.compareAndSet(null, newWorker))
        {
            newWorker.start();
        }
    }

    private void stopWorkerThread(WorkerThread thread)
    {
        thread.stop();
    }

    private void restartWorkerThread(WorkerThread thread)
    {
        // Stopping first sets the old thread's stop flag, so it can never be started again. The
        // swap only succeeds if no other caller has already replaced that thread.
        thread.stop();
        var newWorker = new WorkerThread(eventProcessor::processEvents);
        if(workerThread.compareAndSet(thread, newWorker))
        {
            newWorker.start();
        }
    }

    EventTableStats getStats()
    {
        return this.eventProcessor.getStats();
    }

    static class WorkerThread {

        private static final Logger LOGGER = LoggerFactory.getLogger(WorkerThread.class);
        private static final long START_STOP_WAIT_MS = 100L;
        /**
         * Shared across all workers so the names run OutboxWorkerThread#1, #2 and so on.
         */
        private static final AtomicInteger THREAD_ID_COUNTER = new AtomicInteger();
        private final CountDownLatch startLatch = new CountDownLatch(1);

        private final Supplier<Duration> singleIteration;
        private final Thread thread;
        private volatile boolean stopRequested = false;
        private volatile Throwable failure;

        WorkerThread(Supplier<Duration> singleIteration) {
            this.singleIteration = singleIteration;
            this.thread = new Thread(this::workerLoop, "OutboxWorkerThread#" + THREAD_ID_COUNTER.incrementAndGet());
            // A daemon thread does not keep the JVM alive if shutdown is never called.
            this.thread.setDaemon(true);
        }

        public void start()
        {
            if(isRunning())
            {
                // Worker is already running, nothing to do.
                return;
            }

            // A thread that was asked to stop or died with an Error is finished for good;
            // Thread.start would also fail on a thread that has already run.
            if(stopRequested || this.failure != null)
            {
                // Worker thread was stopped -> restarting not allowed.
                throw new IllegalStateException("Worker thread has been already stopped and cannot be restarted.");
            }

            thread.start();

            try
            {
                // Waits up to 100 ms for the loop to begin; a timeout is only logged, and an
                // interrupt here restores the caller's interrupt flag.
                if(!startLatch.await(START_STOP_WAIT_MS, TimeUnit.MILLISECONDS))
                {
                    LOGGER.warn("Failed to wait for the worker thread ({}) to be started. Will continue anyway.", thread.getName());
                }
            }
            catch(InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }

        public void stop()
        {
            stopRequested = true;
            // The interrupt wakes the loop from its sleep. The join waits at most 100 ms, so the
            // thread may still be alive when this returns.
            thread.interrupt();
            try
            {
                thread.join(START_STOP_WAIT_MS);
            }
            catch(InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }

        public boolean isRunning()
        {
            return thread.isAlive();
        }

        private void workerLoop()
        {
            // Released before the first iteration so start() stops waiting as soon as the loop
            // runs.
            startLatch.countDown();
            LOGGER.info("Worker has been started.");

            while(!stopRequested)
            {
                Duration delay;
                try
                {
                    LOGGER.debug("Executing single iteration.");
                    delay = singleIteration.get();
                }
                catch(RuntimeException e)
                {
                    LOGGER.debug("Recoverable exception occurred. Worker won't be stopped.", e);
                    // A RuntimeException skips the delay and starts the next iteration at once.
                    continue;
                }
                catch(Error e)
                {
                    // Recorded so getFailure can report it and start refuses to reuse this thread.
                    failure = e;
                    LOGGER.error("Unrecoverable error occurred. Worker will be stopped.", e);
                    break;
                }

                // A zero delay from the processor goes straight to the next iteration without
                // sleeping.
                if(!delay.isZero())
                {
                    try
                    {
                        TimeUnit.NANOSECONDS.sleep(delay.toNanos());
                    }
                    catch(InterruptedException e)
                    {
                        LOGGER.info("Worker thread has been interrupted. Worker will be stopped.");
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            LOGGER.info("Worker has been stopped.");
        }

        public Optional<Throwable> getFailure() {
            return Optional.ofNullable(failure);
        }
    }
}
