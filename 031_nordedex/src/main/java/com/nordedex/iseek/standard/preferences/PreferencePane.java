/*
 * Defines a preferences dialog tab that is built, shown, then saved.
 */
package com.nordedex.iseek.standard.preferences;

import java.awt.Component;

import javax.swing.Icon;

public interface PreferencePane {
    String getTitle();

    Component getComponent();

    Icon getIcon();

    void build();

    boolean save();
}
