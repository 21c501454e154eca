package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;

/**
 * Adds actions to and removes them from the application's menus and toolbars (through the
 * listeners of {@link HookRegistry}).
 */
public class ApplicationActions {
    private ApplicationActions() {
    }

    public static void add(GeneiousAction action) {
        HookRegistry.fireActionAdded(action);
    }

    public static void remove(GeneiousAction action) {
        HookRegistry.fireActionRemoved(action);
    }
}
