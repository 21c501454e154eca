/*
 * Callback that answers whether something may be closed right now.
 */
package com.nordedex.core.gui;

public interface CloseHandler {

	public boolean canClose();

}
