/*
 * Adds a "Select..." button whose submenu holds one entry per select expression, grouped as basic,
 * element, molecule and structure selections with dividers between the groups. Choosing an entry
 * looks up its command in a merged table of all groups and sends it joined by "and" to the
 * expression for the model chosen in ModelSelectionPanel, so each selection is limited to the
 * current model.
 */
package com.nordedex.plugins.jmol.controlpanel;

import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.plugins.jmol.IconLoader;
import com.nordedex.plugins.jmol.ScriptWriter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

class SelectFromHumanReadablePanel extends JPanel {
    private final SelectExpressions all;
    private final ModelSelectionPanel modelSelectionPanel;

    SelectFromHumanReadablePanel(final ScriptWriter writer, ModelSelectionPanel modelSelectionPanel) {
        this.modelSelectionPanel = modelSelectionPanel;
        this.setLayout(new BorderLayout());
        List<Map<String, String>> selectValues = Arrays.asList(
                SelectExpressions.BASIC_SELECTS,
                SelectExpressions.ATOM_SELECTS,
                SelectExpressions.MOLECULE_SELECTS, SelectExpressions.STRUCTURE_SELECTS);
        // One merged table built from the same four groups; every action looks up its command here
        // when it runs.
        all = getAllSelects(selectValues);
        List<GeneiousAction> actions = getActions(selectValues, writer);
        GeneiousAction.SubMenu menuAction = new GeneiousAction.SubMenu(
                new GeneiousActionOptions("Select...", null,
                        new Icons(IconLoader.load(ControlPanel.class, "select16.png"))), actions);
        add(new GButton(menuAction), BorderLayout.CENTER);
    }

    private SelectExpressions getAllSelects(List<Map<String, String>> selectValues) {
        SelectExpressions[] maps = new SelectExpressions[selectValues.size()];
        for(int i = 0; i < selectValues.size(); i++) {
            maps[i] = new SelectExpressions(selectValues.get(i));
        }
        return new SelectExpressions(maps);
    }

    private List<GeneiousAction> getActions(List<Map<String, String>> selectValues, ScriptWriter writer) {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        // A divider goes before every group except the first.
        for(int i = 0; i < selectValues.size(); i++) {
            if(i != 0) {
                actions.add(new GeneiousAction.Divider());
            }
            actions.addAll(getActions(selectValues.get(i), writer));
        }
        return actions;
    }

    private List<GeneiousAction> getActions(Map<String, String> selectValues, final ScriptWriter writer) {
        SelectExpressions map = new SelectExpressions(selectValues);
        List<GeneiousAction> result = new ArrayList<GeneiousAction>();
        for(final String key : map.keys()) {
            // The prefix is checked only when assertions are enabled, yet the substring below
            // relies on it.
            assert key.startsWith(SELECT);
            result.add(new GeneiousAction(key.substring(SELECT.length())) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // With All chosen, "select carbon atoms" sends "select elemno=6 and all"; the
                    // model expression is read at click time, so it follows the current combo
                    // choice.
                    writer.send(all.lookup(key) + " and " + modelSelectionPanel.getModelExpression());
                }
            });
        }
        return result;
    }

    private static final String SELECT = "select ";

}
