package com.nordedex.core.services;

/**
 * The main window's menu manager, as seen by the service tree.
 */
public interface MenuManager extends MenuHelper {
}
