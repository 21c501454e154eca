package com.nordedex.iseek.standard.preferences;

import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JTabbedPane;

/**
 * A tabbed pane used in the PreferencesDialog - control over which tab is selected is provided
 *
 */
public class PreferenceTabbedPane extends JTabbedPane {

    private static Preferences getPrefs() {
        return Preferences.userNodeForPackage(PreferenceTabbedPane.class);
    }

    public PreferenceTabbedPane() {
        this.setTabLayoutPolicy(JTabbedPane.WRAP_TAB_LAYOUT);
    }



	public void initialiseTabs(List<PreferencePane> paneList) {
        // Clears existing tabs first, so calling this again replaces the tabs rather than adding
        // to them.
        this.removeAll();
		for(PreferencePane pane : paneList) {
			this.addTab(pane.getTitle(), pane.getIcon(), pane.getComponent());
		}
	}

    /**
     * Selects the tab whose title was last saved, if such a tab exists.
     */
    public void restoreSavedSelectedTab() {
        // Tabs are matched by title, not index, so the saved choice still applies if the tab order
        // changes. If no title matches, the selection is left as it is.
        String title = getPrefs().get("selectedPage", "");
        for(int i = 0; i < this.getTabCount(); i++) {
            if(this.getTitleAt(i).equals(title)) {
                this.setSelectedIndex(i);
                return;
            }
        }
    }

    public void saveSelectedTab() {
        // getSelectedIndex is -1 when no tab is selected; in that case nothing is stored.
        int n = getSelectedIndex();
		if(n >= 0) {
			String title = getTitleAt(n);
			getPrefs().put("selectedPage", title);
		}
    }
}
