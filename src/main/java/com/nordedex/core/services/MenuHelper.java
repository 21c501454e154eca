package com.nordedex.core.services;

/**
 * The main window's menu helper, as seen by the service tree.
 */
public interface MenuHelper extends ActionContext {
}
