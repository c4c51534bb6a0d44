package com.telnelia.datalock;

import com.telnelia.datalock.model.Registry;
import com.telnelia.datalock.model.counter.TrafficWatcher;
import com.telnelia.datalock.model.initializing.Initializer;
import com.telnelia.datalock.view.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Robolectric makes a new application for every test but keeps the classes' static state, which
 * on a device lasts as long as the process. Each test first stops the app's traffic worker, so
 * that statistics passes run only when the test runs them and nothing races its checks; ending
 * the test ends the process, and the next test's application starts as a new process would.
 */
public abstract class AppTestBase {

    @Before
    public void stopTrafficWorker() throws Exception {
        // This is the same registry the test then uses, so its watcher's worker thread is the one
        // stopped.
        Registry registry = Registry.getInstance(RuntimeEnvironment.getApplication());
        Thread worker = (Thread) field(TrafficWatcher.class, "worker").get(registry.getTrafficWatcher());
        // The interrupt ends the worker's loop. The join waits up to 5 s so that no pass still
        // running overlaps the test.
        worker.interrupt();
        worker.join(5000);
    }

    @After
    public void endProcess() throws Exception {
        ((AtomicBoolean) field(Initializer.class, "isInitialized").get(null)).set(false);
        field(MainActivity.class, "firstResume").set(null, true);
    }

    /**
     * These fields are private, so they are reached through reflection.
     */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
