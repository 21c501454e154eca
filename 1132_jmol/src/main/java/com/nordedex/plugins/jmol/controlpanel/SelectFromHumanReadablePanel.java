/*
 * Builds the "Select..." button, whose menu offers named general, atom, residue and structure
 * selections, grouped by source map with dividers between the groups. Clicking an entry sends its
 * Jmol select command combined with the model chooser's expression, so the selection stays inside
 * the chosen model.
 */
package com.nordedex.plugins.jmol.controlpanel;

import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.plugins.jmol.ScriptWriter;
import com.nordedex.plugins.jmol.JmolIcons;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

class SelectFromHumanReadablePanel extends JPanel {

    private final SelectionMap all;
    private final ModelSelectionPanel modelSelectionPanel;

    SelectFromHumanReadablePanel(final ScriptWriter writer, final ModelSelectionPanel modelSelectionPanel) {
        this.modelSelectionPanel = modelSelectionPanel;
        setLayout(new BorderLayout());
        List<Map<String, String>> selects = Arrays.asList(SelectionMap.GENERAL_SELECTS, SelectionMap.ATOM_SELECTS, SelectionMap.RESIDUE_SELECTS, SelectionMap.STRUCTURE_SELECTS);
        // all merges every group so that a click can look up its command by label. A label
        // repeated in a later group would take that group's command.
        all = getAllSelects(selects);
        List<GeneiousAction> actions = getActions(selects, writer);
        GeneiousActionOptions options = new GeneiousActionOptions("Select...", null, new Icons(JmolIcons.getIcon(ControlPanel.class, "select16.png")));
        GeneiousAction.SubMenu menu = new GeneiousAction.SubMenu(options, actions);
        add(new GButton(menu), BorderLayout.CENTER);
    }

    private SelectionMap getAllSelects(final List<Map<String, String>> maps) {
        SelectionMap[] result = new SelectionMap[maps.size()];
        for(int i = 0; i < maps.size(); i++) {
            result[i] = new SelectionMap(maps.get(i));
        }
        return new SelectionMap(result);
    }

    private List<GeneiousAction> getActions(final List<Map<String, String>> maps, final ScriptWriter writer) {
        List<GeneiousAction> result = new ArrayList<GeneiousAction>();
        for(int i = 0; i < maps.size(); i++) {
            // Dividers go only between groups, never before the first one.
            if(i != 0) {
                result.add(new GeneiousAction.Divider());
            }
            result.addAll(getActions(maps.get(i), writer));
        }
        return result;
    }

    private static final String SELECT = "select ";

    private List<GeneiousAction> getActions(final Map<String, String> map, final ScriptWriter writer) {
        SelectionMap selectionMap = new SelectionMap(map);
        List<GeneiousAction> result = new ArrayList<GeneiousAction>();
        for(final String humanReadable : selectionMap.keys()) {
            // The assert checks that every label starts with "select ", so the substring below
            // cuts exactly that prefix.
            assert humanReadable.startsWith(SELECT);
            // The menu label drops the "select " prefix: "select carbon atoms" shows as "carbon
            // atoms".
            result.add(new GeneiousAction(humanReadable.substring(SELECT.length())){
                public void actionPerformed(ActionEvent e) {
                    writer.sendScript(all.get(humanReadable) + " and " + modelSelectionPanel.getModelExpression());
                }
            });
        }
        return result;
    }
}
