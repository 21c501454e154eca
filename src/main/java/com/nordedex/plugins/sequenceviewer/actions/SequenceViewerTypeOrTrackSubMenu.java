/*
 * Builds a toolbar submenu over a list of toggle actions. The submenu holds Show All, Show Some...
 * (a checkbox dialog), a divider, then one HTML-labelled item per action that makes that action
 * the only one shown. setActions rebuilds every item and the menu title from the actions'
 * selection state at call time, so the title and bold marks reflect that moment. The base name is
 * kept so titles can be rebuilt as "name: X", "name: All" or "name: Some".
 */
package com.nordedex.plugins.sequenceviewer.actions;

import com.nordedex.components.JCheckBoxList;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JScrollPane;

/**
 * A main toolbar submenu listing a set of toggle actions, with entries to show all of them, some of them
 * (chosen in a dialog) or a single one.
 */
public class SequenceViewerTypeOrTrackSubMenu extends GeneiousAction.SubMenu {
    private final String name;
    /**
     * Read by Show All when clicked, so it follows the latest setActions call.
     */
    private List<ToggleAction> currentActions;

    public SequenceViewerTypeOrTrackSubMenu(String name, String description, Icons icons, double toolbarPosition) {
        super(new GeneiousActionOptions(name, description, icons).setInMainToolbar(true, toolbarPosition), Collections.<GeneiousAction>emptyList());
        this.name = name;
        setActions(new ArrayList<ToggleAction>());
    }

    public void setActions(final List<ToggleAction> actions) {
        currentActions = actions;
        List<GeneiousAction> items = new ArrayList<GeneiousAction>();
        GeneiousAction showAll = new GeneiousAction("Show All") {
            public void actionPerformed(ActionEvent e) {
                for(ToggleAction action : currentActions) {
                    if(!action.isSelected()) {
                        action.actionToggled(e, true);
                    }
                }
            }
        };
        GeneiousAction showSome = new GeneiousAction("Show Some...") {
            public void actionPerformed(ActionEvent e) {
                showSelectSomeDialog(actions);
            }
        };
        // Title rules: exactly one selected gives its name, every one selected gives All, two or
        // more but not all gives Some, and none or an empty list gives the plain name; e.g. with
        // A, B and C and only B selected, the title is "name: B".
        boolean allSelected = true;
        boolean multipleSelected = false;
        String singleSelectedName = null;
        for (ToggleAction action : actions) {
            if(action.isSelected()) {
                if(singleSelectedName == null) {
                    singleSelectedName = action.getName();
                } else {
                    multipleSelected = true;
                }
            } else {
                allSelected = false;
            }
        }
        // Once a second selected action is seen, the single name no longer applies.
        if(multipleSelected) {
            singleSelectedName = null;
        }
        if(singleSelectedName != null) {
            setName(name + ": " + singleSelectedName);
        } else if(allSelected && !actions.isEmpty()) {
            setName(name + ": All");
        } else if(multipleSelected) {
            setName(name + ": Some");
        } else {
            setName(name);
        }
        items.add(showAll);
        items.add(showSome);
        items.add(new Divider());
        for (final ToggleAction action : actions) {
            GeneiousActionOptions options = action.getOptions();
            String name = options.getName();
            // Selected actions are shown in bold and disabled ones in gray, wrapped in html tags
            // so Swing renders the markup.
            if (action.isSelected()) {
                name = "<b>" + name + "</b>";
            }
            if (!action.isEnabled()) {
                name = "<font color='gray'>" + name + "</font>";
            }
            String htmlName = "<html>" + name + "</html>";
            GeneiousActionOptions htmlOptions = new GeneiousActionOptions(htmlName, options.getDescription());
            items.add(new GeneiousAction.ToggleAction(htmlOptions) {
                // Picking an entry deselects every other selected action, then selects this one;
                // if it was already selected, only this menu item's own check state is cleared, so
                // the action stays shown alone.
                public void actionToggled(ActionEvent event, boolean newValue) {
                    for (ToggleAction action1 : actions) {
                        if (action1 != action && action1.isSelected()) {
                            action1.actionToggled(event, false);
                        }
                    }
                    if (!action.isSelected()) {
                        action.actionToggled(event, newValue);
                    } else {
                        setSelected(false);
                    }
                }
            });
        }
        setSubMenuActions(items);
        // The submenu is disabled when there are no actions.
        setEnabled(!actions.isEmpty());
    }

    private void showSelectSomeDialog(List<ToggleAction> actions) {
        List<JCheckBox> boxes = new ArrayList<JCheckBox>();
        for (GeneiousAction.ToggleAction action : actions) {
            JCheckBox box = new JCheckBox(action.getName());
            box.setSelected(action.isSelected());
            boxes.add(box);
        }
        JCheckBoxList checkBoxList = new JCheckBoxList(boxes);
        // Changes apply only on OK, and only to actions whose box differs from their state; box i
        // matches action i because both follow list order.
        if(Dialogs.showOkCancelDialog(new JScrollPane(checkBoxList), "Select " + name + "s", null, Dialogs.DialogIcon.NO_ICON)) {
            for(int i = 0; i < boxes.size(); i++) {
                JCheckBox box = boxes.get(i);
                ToggleAction action = actions.get(i);
                if(action.isSelected() != box.isSelected()) {
                    action.actionToggled(null, box.isSelected());
                }
            }
        }
    }
}
