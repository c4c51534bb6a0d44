/*
 * Unchecked exception carrying a message; AppAssert wraps failed-assertion messages in it before
 * reporting them.
 */
package com.telnelia.datalock.inventory.errorreport;

public class AssertException extends RuntimeException {
  public AssertException() {
    super();
  }

  public AssertException(String detailMessage) {
    super(detailMessage);
  }

  public AssertException(String detailMessage, Throwable throwable) {
    super(detailMessage, throwable);
  }

  public AssertException(Throwable throwable) {
    super(throwable);
  }
}
