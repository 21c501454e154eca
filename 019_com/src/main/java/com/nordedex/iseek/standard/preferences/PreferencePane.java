/*
 * Contract for one preferences tab: its title, icon, component, reload and save.
 */
package com.nordedex.iseek.standard.preferences;

import java.awt.Component;

import javax.swing.Icon;

public interface PreferencePane {
    String getTitle();

    Component getComponent();

    Icon getIcon();

    void refresh();

    boolean save();
}
