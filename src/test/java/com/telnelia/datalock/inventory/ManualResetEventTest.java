/*
 * Checks that the event blocks for the full timeout while closed, lets every wait pass while set,
 * closes again on reset, and wakes a waiter set from another thread.
 */
package com.telnelia.datalock.inventory;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ManualResetEventTest {

    @Test
    public void staysOpenUntilResetAndTimesOutWhileClosed() throws Exception {
        ManualResetEvent event = new ManualResetEvent(false);
        long start = System.currentTimeMillis();
        assertFalse(event.waitOne(100));
        // The wait lasts at least the timeout because waitOne recomputes what is left from its
        // deadline after each wake.
        assertTrue(System.currentTimeMillis() - start >= 100);

        event.set();
        // A zero timeout skips the loop and just reports the state.
        assertTrue(event.waitOne(0));
        assertTrue(event.waitOne(10));

        event.reset();
        assertFalse(event.waitOne(10));
    }

    @Test
    public void setFromAnotherThreadReleasesTheWaiter() throws Exception {
        final ManualResetEvent event = new ManualResetEvent(false);
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ignored) {
                }
                event.set();
            }
        }).start();
        long start = System.currentTimeMillis();
        assertTrue(event.waitOne(10000));
        assertTrue(System.currentTimeMillis() - start < 5000);
    }
}
