/*
 * Contract for one preferences tab: the title, icon and component it shows, loading of stored
 * values, and a validity check.
 */
package com.nordedex.iseek.standard.preferences;

import java.awt.Component;

import javax.swing.Icon;

public interface PreferencePane {

    public String getTitle();

    public Component getComponent();

    public Icon getIcon();

    public void load();

    public boolean isValid();
}
