/*
 * A Runnable-like callback whose run method may throw a checked exception of type Ex.
 */
package com.nordedex.plugins.luma;

public interface ThrowingRunnable<Ex extends Exception>  {
  void run() throws Ex;
}
