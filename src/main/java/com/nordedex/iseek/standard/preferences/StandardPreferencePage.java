/*
 * Adapts a ViewPreferencePane to the PreferencePage interface by passing each call straight to the
 * one pane it creates, with reload mapped to refresh and applyValues to save.
 */
package com.nordedex.iseek.standard.preferences;

import java.awt.Component;

import javax.swing.Icon;

/**
 * The Appearance and Behavior preferences page, shown by {@link ViewPreferencePane}.
 */
public class StandardPreferencePage implements PreferencePage {
    /**
     * Each page creates its own pane, separate from the ones PreferencePaneRegistry builds.
     */
    private final ViewPreferencePane pane = new ViewPreferencePane();

    public String getTitle() {
        return pane.getTitle();
    }

    public Component getComponent() {
        return pane.getComponent();
    }

    public Icon getIcon() {
        return pane.getIcon();
    }

    public void reload() {
        pane.refresh();
    }

    public boolean applyValues() {
        return pane.save();
    }
}
