package com.nordedex.core.services;

/**
 * Hosts the menus of the selected service and is passed to service panels when they are created.
 */
public interface ServiceMenuHost extends ActionContext {
}
