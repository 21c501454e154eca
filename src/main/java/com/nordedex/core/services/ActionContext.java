package com.nordedex.core.services;

/**
 * The owner of the menus and actions that service panels are created for (the main window's menu
 * manager). Passed through to the panels when they are created.
 */
public interface ActionContext {
}
