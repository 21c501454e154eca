package com.nordedex.iseek.standard.preferences;

import java.awt.Component;

import javax.swing.Icon;

/**
 * A page of the preferences window.
 */
public interface PreferencePage {
    String getTitle();

    Component getComponent();

    Icon getIcon();

    /**
     * Shows the stored values again, discarding changes not applied.
     */
    void reload();

    /**
     * Stores the values shown.
     *
     * @return whether they were valid and stored
     */
    boolean applyValues();
}
