package com.nordedex.iseek.standard.preferences;

import java.awt.Component;

import javax.swing.Icon;

/**
 * The General preferences page (memory, data location, connection and update checks), shown by
 * {@link GeneralPreferencePane}.
 */
public class DefaultPreferencePage implements PreferencePage {
    private final GeneralPreferencePane pane = new GeneralPreferencePane();

    public DefaultPreferencePage() {
        pane.load();
    }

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
        pane.load();
    }

    /**
     * Checks and stores the values shown.
     */
    public boolean applyValues() {
        return pane.isValid();
    }
}
