/*
 * Application subclass whose onCreate publishes itself as a static Context, applies the locale
 * override, creates the Registry and runs first-run initialization, in that order, so Registry and
 * Initializer run with the static context already set.
 */
package com.telnelia.datalock;

import android.app.Application;
import android.content.Context;

import com.telnelia.datalock.inventory.Util;
import com.telnelia.datalock.model.Registry;
import com.telnelia.datalock.model.initializing.Initializer;

import java.util.concurrent.atomic.AtomicReference;

public class DataLockApplication extends Application {
	
	private static final String TAG = DataLockApplication.class.getSimpleName();

	/**
	 * Stays empty until onCreate stores the Registry, so getRegistry returns null before then.
	 */
	private final AtomicReference<Registry> registry = new AtomicReference<Registry>();
	
	private static volatile Context context;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Set global appContext:
		context = this;

		// Override application default locale:
		Util.initLocale(this);
		
		// Create Registry:
		registry.set(new Registry(this));
		
		// A bit of initialization of pre-defined data:
		Initializer.initializeForFirstRun(this);
	}
	
	public final Registry getRegistry() {
		return registry.get();
	}
	
	public static Context getContext() {
		return context;
	}
}
