/*
 * A toolbar sub-menu over a list of toggle actions, with Show All, Show Some... and one item per
 * toggle; picking an item makes it the only selected toggle. setActions rebuilds the items, the
 * enabled state and the label from the toggles' selection states on every call. Show All reads
 * currentActions when clicked, so it acts on the list from the latest setActions call.
 */
package com.nordedex.plugins.sequenceviewer.actions;

import com.nordedex.components.JCheckBoxList;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JScrollPane;

/**
 * Non-static sub-menu that keeps track of the currently active item.
 *
 */
public class SequenceViewerTypeOrTrackSubMenu extends GeneiousAction.SubMenu {

    /**
     * Icon that marks the selected items.
     */
    private static final Icons selectedIcons = IconUtilities.getIconsFromPrefix("dot");
    private final String name;

    private List<ToggleAction> currentActions;

    public SequenceViewerTypeOrTrackSubMenu(String name, String description, Icons icons, double toolbarPosition) {
        super(new GeneiousActionOptions(name, description, icons).setInMainToolbar(true, toolbarPosition),
                Collections.<GeneiousAction>emptyList());
        this.name = name;
        // Starts with an empty list, so the menu is disabled and labelled with the bare name.
        setActions(new ArrayList<ToggleAction>());
    }

    public void setActions(final List<ToggleAction> actions) {
        currentActions = actions;
        List<GeneiousAction> menuActions = new ArrayList<GeneiousAction>();

        GeneiousAction showAllAction = new GeneiousAction("Show All") {
            public void actionPerformed(ActionEvent e) {
                for (ToggleAction action : currentActions) {
                    if(!action.isSelected()) {
                        action.actionToggled(e, true);
                    }
                }
            }
        };
        GeneiousAction showSomeAction = new GeneiousAction("Show Some...") {
            public void actionPerformed(ActionEvent e) {
                showSelectSomeDialog(actions);
            }
        };

        // The label is "name: X" for exactly one selected, "All" when every toggle is selected,
        // "Some" for several and the bare name for none; e.g. two of two selected gives "All",
        // while one selected out of one gives "name: X".
        boolean allSelected = true;
        boolean someSelected = false;
        String selectedName = null;

        for (ToggleAction toggleAction : actions) {
            if (toggleAction.isSelected()) {
                if(selectedName == null) {
                    selectedName = toggleAction.getName();
                }
                else {
                    someSelected = true;
                }
            }
            else {
                allSelected = false;
            }
        }
        // A second selected toggle means no single name can be shown.
        if(someSelected) {
            selectedName = null;
        }

        if(selectedName != null) {
            setName(name + ": " + selectedName);
        }
        else if(allSelected && !actions.isEmpty()) {
            setName(name + ": All");
        }
        else if(someSelected) {
            setName(name + ": Some");
        }
        else {
            setName(name);
        }
        menuActions.add(showAllAction);
        menuActions.add(showSomeAction);
        menuActions.add(new Divider());

        for (final ToggleAction action : actions) {
            // Clicking deselects every other selected toggle, then selects this one, so item
            // clicks leave exactly one toggle on; setIcons here marks the clicked item.
            GeneiousAction item = new GeneiousAction(new GeneiousActionOptions(action.getName(), action.getDescription())) {
                public void actionPerformed(ActionEvent e) {
                    for (ToggleAction openAction : actions) {
                        if(openAction != action && openAction.isSelected()) {
                            openAction.actionToggled(e, false);
                        }
                    }
                    action.actionToggled(e, true);
                    setIcons(selectedIcons);
                }
            };
            if (action.isSelected()) {
                item.setIcons(selectedIcons);
            }
            item.setEnabled(action.isEnabled());
            menuActions.add(item);
        }
        setSubMenuActions(menuActions);
        // An empty list disables the whole sub-menu.
        setEnabled(!actions.isEmpty());
    }

    /**
     * Checkbox i belongs to action i; on OK only toggles whose state changed are switched, with a
     * null event, and cancelling changes nothing.
     */
    private void showSelectSomeDialog(List<ToggleAction> actions) {
        List<JCheckBox> checkBoxes = new ArrayList<JCheckBox>();
        for (ToggleAction action : actions) {
            JCheckBox checkBox = new JCheckBox(action.getName());
            checkBox.setSelected(action.isSelected());
            checkBoxes.add(checkBox);
        }
        JCheckBoxList checkBoxList = new JCheckBoxList(checkBoxes);
        JScrollPane scrollPane = new JScrollPane(checkBoxList);
        if(Dialogs.showOkCancelDialog(scrollPane, "Select " + name + "s", null, Dialogs.DialogIcon.NO_ICON)) {
            for (int i = 0; i < checkBoxes.size(); i++) {
                JCheckBox checkBox = checkBoxes.get(i);
                ToggleAction action = actions.get(i);
                if(action.isSelected() != checkBox.isSelected()) {
                    action.actionToggled(null, checkBox.isSelected());
                }
            }
        }
    }
}
