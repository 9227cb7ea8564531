/*
 * Executor that runs tasks through an Android Handler, either on its own thread with a prepared
 * Looper or, when runOnMainThread is set, on the main looper. requestStart launches the thread and
 * blocks until run() has created the handler. execute, executePeriodic and cancelPeriodicTasks do
 * nothing before start or after requestStop. Periodic tasks are tracked in runnables so they can
 * be removed together.
 */
package io.skyway.Peer;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;

public final class LooperExecutor extends Thread implements Executor {
    
    static private final String TAG = "SkyWayAndroid_LooperExecutor";

    private boolean running = false;

    private final Object looperStartingLockObj = new Object();

    private Handler handler = null;

    /**
     * This is set only in own-thread mode; with the main looper it stays -1.
     * checkRunningOnLooperThread is then always false, and execute always posts, even when called
     * on the main thread.
     */
    private long executorThreadId = -1;
    
    private final boolean runOnMainThread;
    
    private final List<Runnable> runnables = new LinkedList<Runnable>();

    public LooperExecutor(boolean runOnMainThread) {
        this.runOnMainThread = runOnMainThread;
    }

    public LooperExecutor() {
        this(false);
    }

    public synchronized void requestStart() {
        if (running) {
            return;
        }
        running = true;
        handler = null;
        // This is Thread.start(), so a thread can start only once; calling requestStart again
        // after requestStop throws IllegalThreadStateException.
        start();

        synchronized (this.looperStartingLockObj) {
            // The loop repeats on spurious wakeups. An interrupt sets running to false, but the
            // wait still continues until the handler exists.
            while(handler == null){
                try {
                    this.looperStartingLockObj.wait();
                } catch (InterruptedException e) {
                    this.running = false;
                }
            }
        }
    }

    public synchronized void requestStop() {
        if (!running) {
            return;
        }
        running = false;

        // The quit is posted, so tasks queued before it still run. In main-looper mode the posted
        // task leaves the main looper running.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!runOnMainThread) {
                    Looper looper = Looper.myLooper();
                    if (looper == null) {
                        return;
                    }
                    
                    looper.quitSafely();
                }
            }
        });
    }
    
    public boolean checkRunningOnLooperThread(){
        return (Thread.currentThread().getId() == executorThreadId);
    }
    
    public synchronized void executePeriodic(final Runnable runnable, long delay, final long interval) {
        if (!running) {
            return;
        }
        
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                // Once requestStop has run, a pending periodic run does nothing and stops
                // rescheduling itself.
                if (!running) {
                    return;
                }
                
                runnable.run();
                
                // Rescheduled after each run finishes, so runs are spaced interval apart from
                // completion, not from start; a task cancelled while it ran is not rescheduled.
                synchronized (LooperExecutor.this) {
                    if (runnables.contains(this)) {
                        handler.postDelayed(this, interval);
                    }
                }
            }
        };
        runnables.add(runner);
        
        handler.postDelayed(runner, delay);
    }
    
    public synchronized void cancelPeriodicTasks() {
        if (!running) {
            return;
        }
        
        for (Runnable run : runnables) {
            handler.removeCallbacks(run);            
        }
        runnables.clear();
    }

    @Override
    public void run() {
        // prepare must come before Looper.myLooper(), which returns null on a thread without a
        // looper.
        if (!runOnMainThread) {
            Looper.prepare();
            executorThreadId = Thread.currentThread().getId();
        }

        synchronized (looperStartingLockObj) {
            handler = new Handler(runOnMainThread ? Looper.getMainLooper() : Looper.myLooper());
            // This wakes the requestStart caller waiting for the handler.
            looperStartingLockObj.notify();
        }

        if (!runOnMainThread) {
            // This blocks until requestStop quits the looper. In main-looper mode run() returns as
            // soon as the handler exists.
            Looper.loop();
        }
    }

    @Override
    public synchronized void execute(final Runnable runnable) {
        if (!running) {
            return;
        }
        
        // A task submitted from the looper thread runs inline instead of waiting behind queued
        // messages.
        if (checkRunningOnLooperThread()) {
            runnable.run();
            return;
        }

        handler.post(runnable);
    }
}
