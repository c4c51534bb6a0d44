package com.telnelia.datalock;

/**
 * Compile-time constants, so code guarded by a false flag costs nothing at runtime.
 */
public class Config {
	// Enables/disables logging.
	public static final boolean LOGS_ENABLED = true;
	
	// Enables/disables debug logging. When enabled it prints to logs debug messages that we use 
	// to make sure logic is working correctly. We might want to remove this logging from 
	// production code but leave it here for debugging purposes. 
	// This logging is noisy so it is disabled by default.
	public static final boolean DEBUG_LOGS_ENABLED = false;
	
	// Enables/disables asserts only in development mode 
	// (e.g. assertions that generate false positives).
	public static final boolean DEV_MODE_ASSERTS_ENABLED = false;
}
