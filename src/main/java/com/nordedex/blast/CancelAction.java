/*
 * Polled during searches; returning true stops the loops early.
 */
package com.nordedex.blast;

public interface CancelAction
{
	public boolean getCancel();
}
