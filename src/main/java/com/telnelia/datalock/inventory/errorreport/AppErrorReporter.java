/*
 * Single-method contract for receiving an error as a Throwable.
 */
package com.telnelia.datalock.inventory.errorreport;

public interface AppErrorReporter {
  void handle(Throwable error);
}
