/*
 * Shows a "Select..." drop-down button that selects atoms by human-readable name. Each label group
 * becomes a block of menu items, with a divider between blocks. Each item's text is its label
 * without the leading "select ". Clicking an item writes the script found for that label in a map
 * merged from all groups. The button is marked pro-only and disabled unless the pro licence is
 * active.
 */
package com.nordedex.plugins.jmol.controlpanel;

import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.plugins.jmol.JmolIconUtilities;
import com.nordedex.plugins.jmol.ScriptWriter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

import org.virion.jam.util.SimpleListener;

/**
* A drop down button that allows selection using human readable language.
*/
class SelectFromHumanReadablePanel extends JPanel {
    private final HumanReadableSelects all;

    SelectFromHumanReadablePanel(final ScriptWriter writer) {
        super(new BorderLayout());
        List<Map<String, String>> selectables = Arrays.asList(
                HumanReadableSelects.BASIC,
                HumanReadableSelects.ATOMS,
                HumanReadableSelects.RESIDUES,
                HumanReadableSelects.STRUCTURES);
        // Merged in list order; a label present in two groups ends up with the later group's
        // script.
        all = getAllSelects(selectables);
        List<GeneiousAction> actions = getActions(selectables, writer);
        GeneiousAction.SubMenu action = new GeneiousAction.SubMenu(
                new GeneiousActionOptions("Select...", null, new Icons(JmolIconUtilities.getIcon(ControlPanel.class, "select16.png"))),
                actions);
        GButton button = new GButton(action);
        add(button, BorderLayout.CENTER);
        addLicenseListener(button);
    }

    private void addLicenseListener(final GButton button) {
        // The original text is captured once, so each licence change applies proOnlyName to the
        // base name rather than to an already marked one.
        final String oldName = button.getText();
        SimpleListener licenseListener = new SimpleListener() {
            public void objectChanged() {
                button.setText(License.proOnlyName(oldName));
                button.setEnabled(License.isProVersion());
            }
        };
        License.addLicenseTypeChangeListener(licenseListener);
        licenseListener.objectChanged();
    }

    private HumanReadableSelects getAllSelects(List<Map<String, String>> selectables) {
        HumanReadableSelects[] selects = new HumanReadableSelects[selectables.size()];
        for(int i = 0; i < selectables.size(); i++) {
            selects[i] = new HumanReadableSelects(selectables.get(i));
        }
        return new HumanReadableSelects(selects);
    }

    private List<GeneiousAction> getActions(List<Map<String, String>> selectables, ScriptWriter writer) {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        for(int i = 0; i < selectables.size(); i++) {
            // Puts a divider before every group except the first; the four groups here give three
            // dividers.
            if(i != 0) {
                actions.add(new GeneiousAction.Divider());
            }
            actions.addAll(getActions(selectables.get(i), writer));
        }
        return actions;
    }

    private List<GeneiousAction> getActions(Map<String, String> selects, final ScriptWriter writer) {
        final HumanReadableSelects humanReadableSelects = new HumanReadableSelects(selects);
        List<GeneiousAction> result = new ArrayList<GeneiousAction>();
        for(final String humanReadable : humanReadableSelects.keys()) {
            final String SELECT = "select ";
            // Each key is expected to start with "select "; the menu text drops those seven
            // characters, so "select water" shows as "water".
            assert humanReadable.startsWith(SELECT);
            GeneiousAction action = new GeneiousAction(humanReadable.substring(SELECT.length())) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The script is looked up in the merged map, not in this group's own map, so
                    // it follows the merge order above.
                    writer.write(all.getScript(humanReadable));
                }
            };
            result.add(action);
        }
        return result;
    }
}
