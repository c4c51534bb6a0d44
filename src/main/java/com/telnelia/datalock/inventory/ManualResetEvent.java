package com.telnelia.datalock.inventory;

/**
 * A gate that stays open once set, until reset: every waiter passes while it is set.
 */
public class ManualResetEvent {
    /**
     * Every wait and notify goes through this lock, so a set() can't slip in between a waiter's
     * check of open and its wait.
     */
    private final Object monitor = new Object();
    private volatile boolean open;

    public ManualResetEvent(boolean open) {
        this.open = open;
    }

    /**
     * Waits until the event is set or the timeout (ms) passes; returns whether it is set.
     */
    public boolean waitOne(long timeout) throws InterruptedException {
        // The deadline is fixed before the wait, so that wake-ups with no set() only wait out the
        // rest of the time: after 30 ms of a 100 ms timeout, 70 ms are left.
        long deadline = System.currentTimeMillis() + timeout;
        synchronized (monitor) {
            long left = timeout;
            while (!open && left > 0) {
                monitor.wait(left);
                left = deadline - System.currentTimeMillis();
            }
            return open;
        }
    }

    public void set() {
        synchronized (monitor) {
            open = true;
            monitor.notifyAll();
        }
    }

    public void reset() {
        open = false;
    }
}
