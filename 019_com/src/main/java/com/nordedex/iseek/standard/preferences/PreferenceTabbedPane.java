/*
 * Tabbed pane that adds one wrapping tab per PreferencePane and remembers the selected tab by its
 * title, under the key selectedPage in the user preference node for this package.
 */
package com.nordedex.iseek.standard.preferences;

import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JTabbedPane;

public class PreferenceTabbedPane extends JTabbedPane {
    private static Preferences PREFS = Preferences.userNodeForPackage(PreferenceTabbedPane.class);

    public PreferenceTabbedPane() {
        super();
        setTabLayoutPolicy(WRAP_TAB_LAYOUT);
    }

    public void initialiseTabs(List<PreferencePane> panes) {
        removeAll();

        for (PreferencePane pane : panes) {
            addTab(pane.getTitle(), pane.getIcon(), pane.getComponent());
        }
    }

    public void restoreSavedSelectedTab() {
        // If no tab title equals the stored value, the current selection is left unchanged.
        String selectedTabName = PREFS.get("selectedPage", "");
        for (int i = 0; i < getTabCount(); i++) {
            String tabTitle = getTitleAt(i);
            if(tabTitle.equals(selectedTabName)) {
                setSelectedIndex(i);
                return;
            }
        }
    }

    public void saveSelectedTab() {
        int selectedIndex = getSelectedIndex();
        // An index of -1 means no tab is selected, and the stored title is then kept as it was.
        if(selectedIndex >= 0) {
            String titleAt = getTitleAt(selectedIndex);
            PREFS.put("selectedPage", titleAt);
        }
    }



}
