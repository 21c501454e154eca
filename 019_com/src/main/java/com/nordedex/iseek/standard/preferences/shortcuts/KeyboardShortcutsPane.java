/*
 * A preferences pane that lists the actions able to take a keyboard shortcut and lets the user
 * change, remove or restore their shortcuts, holding every edit in pendingShortcuts until save.
 * refresh rebuilds the whole UI and empties that map. The list renderer, the toolbar actions and
 * the selection listener all read shortcuts through getEffectiveShortcut, so an edit shows in the
 * list before it is applied. save pushes each pending entry to its action as an override, and only
 * a later refresh discards the entries.
 */
package com.nordedex.iseek.standard.preferences.shortcuts;

import com.nordedex.components.GeneiousListRenderer;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.documents.DocumentUtilitiesImplementation;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.iseek.standard.preferences.PreferencePane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.AbstractListModel;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A Preferences Pane for editing keyboard shortcuts in the standard implementation of Genius
 *
 */
public class KeyboardShortcutsPane implements PreferencePane {
    private final GPanel panel = new GPanel(new BorderLayout());
    /**
     * A key with a null value means the shortcut is removed, while an absent key means the action
     * keeps its applied shortcut; getEffectiveShortcut relies on containsKey to tell these two
     * cases apart.
     */
    private final Map<GeneiousActionOptions, KeyStroke> pendingShortcuts = new HashMap<GeneiousActionOptions, KeyStroke>();


    /**
     * @return the title to display in the Preferences dialog for this pane
     */
    public String getTitle() {
        return "Keyboard";
    }

    /**
     * @return the Component representation of this PreferencesPane
     */
    public Component getComponent() {
        return panel;
    }

    /**
     * @return the optional icon to show for this pane
     */
    public Icon getIcon() {
        return null;
    }

    /**
     * Rebuilds the contents of the pane, discarding any pending changes.
     */
    public void refresh() {
        // Clearing first stops a repeated refresh from stacking a second list and toolbar onto the
        // panel.
        panel.removeAll();

        pendingShortcuts.clear();

        List<GeneiousActionOptions> allActionOptions = DocumentUtilitiesImplementation.getMenuHelper().getActionOptionsThatCanHaveAShortcut();
        // The list is sorted in place with String.compareTo, which is case-sensitive, so "Zoom"
        // sorts before "copy".
        Collections.sort(allActionOptions, new Comparator<GeneiousActionOptions>() {
            public int compare(GeneiousActionOptions o1, GeneiousActionOptions o2) {
                return o1.getToolbarName().compareTo(o2.getToolbarName());
            }
        });
        final List<GeneiousActionOptions> finalAllActionOptions = allActionOptions;
        // Reverse map from key stroke to owning action, built from the applied shortcuts because
        // the pending edits were just cleared. If two actions share a key stroke, the later one in
        // sorted order wins. The dialog uses this map to warn about conflicts.
        final Map<KeyStroke, GeneiousActionOptions> keyStrokesInUse = new HashMap<KeyStroke, GeneiousActionOptions>();
        for (GeneiousActionOptions a : allActionOptions) {
            if(a.getShortcut() != null) {
                keyStrokesInUse.put(a.getShortcut(), a);
            }
        }

        AbstractListModel listModel = new AbstractListModel(){
            public int getSize() {
                return finalAllActionOptions.size();
            }

            public Object getElementAt(int index) {
                return finalAllActionOptions.get(index);
            }
        };
        final JList list = new JList(listModel);
        // Outside the pro version the list is disabled, and getColor then paints every row gray.
        list.setEnabled(License.isProVersion());
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        GeneiousListRenderer renderer = new GeneiousListRenderer();
        renderer.setStringFactory(new GeneiousListRenderer.StringFactory() {
            public String asString(Object value) {
                GeneiousActionOptions action = (GeneiousActionOptions) value;
                // The row text is the toolbar name, four spaces, then the text for the effective
                // shortcut, so a pending change or removal is visible at once.
                return action.getToolbarName() + "    " + GuiUtilities.getStringForKeyStroke(getEffectiveShortcut(action));
            }

            @Override
            public Color getColor(Object value) {
                if(!list.isEnabled()) {
                    return Color.gray;
                }
                GeneiousActionOptions action = (GeneiousActionOptions) value;

                // Rows that have an effective shortcut are painted blue; rows without one keep the
                // renderer's default color.
                if(getEffectiveShortcut(action) == null) {
                    return super.getColor(value);
                }
                return Color.blue;
            }
        });
        list.setCellRenderer(renderer);

        JScrollPane scrollPane = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        panel.add(scrollPane, BorderLayout.CENTER);

        GeneiousActionToolbar toolbar = new GeneiousActionToolbar(Preferences.userNodeForPackage(KeyboardShortcutsPane.class), true, true, true);
        toolbar.setPopupEnabled(false);
        toolbar.setOpaque(false);
        toolbar.setLargeIconLabelHorizontal(true);

        final GeneiousAction changeAction = new GeneiousAction("Change Shortcut", null, IconUtilities.getIcons("edit24.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                Object selectedValue = list.getSelectedValue();
                if(selectedValue != null) {
                    // The action is looked up by the selected index, which matches the list model
                    // order.
                    GeneiousActionOptions action = finalAllActionOptions.get(list.getSelectedIndex());
                    assignShortcut(action, keyStrokesInUse);
                    // Reselecting the row fires the selection listener again, which recomputes the
                    // Remove and Restore Default enabled states for the new shortcut.
                    refreshSelection(list);
                }
            }
        };
        changeAction.setEnabled(false);
        toolbar.addAction(changeAction);

        final GeneiousAction removeAction = new GeneiousAction("Remove Shortcut", null, IconUtilities.getIcons("x24.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                Object selectedValue = list.getSelectedValue();
                if(selectedValue != null) {
                    GeneiousActionOptions action = finalAllActionOptions.get(list.getSelectedIndex());

                    // An explicit null is stored so the removal survives until save and overrides
                    // the applied shortcut.
                    pendingShortcuts.put(action, null);
                    list.repaint();
                    refreshSelection(list);
                }
            }
        };
        removeAction.setEnabled(false);
        toolbar.addAction(removeAction);

        toolbar.addAction(new GeneiousAction.Divider());
        
        final GeneiousAction defaultAction = new GeneiousAction("Restore Default", "Restore the default keyboard shortcut for the selected action", IconUtilities.getIcons("revert24.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                Object selectedValue = list.getSelectedValue();
                if(selectedValue != null) {
                    GeneiousActionOptions action = finalAllActionOptions.get(list.getSelectedIndex());

                    // The default may be null, in which case this is recorded as a pending
                    // removal.
                    KeyStroke keyStroke = action.getDefaultShortcut();
                    pendingShortcuts.put(action, keyStroke);
                    refreshSelection(list);
                }
            }
        };
        defaultAction.setEnabled(false);
        toolbar.addAction(defaultAction);

        GeneiousAction defaultAllAction = new GeneiousAction("Restore All Defaults", "Restore the default keyboard shortcuts for all actions", IconUtilities.getIcons("revertAll24.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // keyStrokesInUse is rebuilt from the defaults alone, so conflict warnings in
                // later Change Shortcut dialogs match the restored state.
                keyStrokesInUse.clear();
                for(GeneiousActionOptions action : finalAllActionOptions) {
                    KeyStroke keyStroke = action.getDefaultShortcut();
                    pendingShortcuts.put(action, keyStroke);
                    if(keyStroke != null) {
                        keyStrokesInUse.put(keyStroke, action);
                    }
                }
                refreshSelection(list);
                list.repaint();
            }
        };
        toolbar.addAction(defaultAllAction);

        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Change Shortcut is enabled on every selection event, including one that clears
                // the selection; its own actionPerformed checks for a selected value.
                changeAction.setEnabled(true);
                GeneiousActionOptions option = null;
                if(list.getSelectedValue() != null) {
                    option = finalAllActionOptions.get(list.getSelectedIndex());
                }

                KeyStroke effectiveShortcut = getEffectiveShortcut(option);
                removeAction.setEnabled(option != null && effectiveShortcut != null);
                // The effective shortcut is compared with the default by reference, so Restore
                // Default is disabled only when both are the same KeyStroke object or both are
                // null.
                defaultAction.setEnabled(option != null && effectiveShortcut != option.getDefaultShortcut());
            }
        });

        InputMap inputMap = list.getInputMap(JComponent.WHEN_FOCUSED);
        // While the list has focus, Enter runs Change Shortcut, and Delete or Backspace runs
        // Remove Shortcut; Swing skips a bound action that is disabled.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enterKey");
        list.getActionMap().put("enterKey", changeAction);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "deleteKey");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "deleteKey");
        list.getActionMap().put("deleteKey", removeAction);

        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click calls actionPerformed directly with a null event, bypassing the
                // enabled state; the method's own selection check then guards it.
                if(e.getClickCount() > 1) {
                    changeAction.actionPerformed(null);
                }
            }
        });

        panel.add(toolbar, BorderLayout.NORTH);
        // Non-pro users see an explanatory bold label at the bottom of the pane.
        if(!License.isProVersion()) {
            JLabel label = new JLabel("Customizable keyboard shortcuts are only available in " + License.proVersionName());
            label.setHorizontalAlignment(JLabel.CENTER);
            label.setFont(label.getFont().deriveFont(Font.BOLD));
            panel.add(label, BorderLayout.SOUTH);
        }
    }

    /**
     * Refresh the selection in the specified list by clearing and then reselecting the selected cell
     *
     * @param list the list to refresh
     */
    private void refreshSelection(JList list) {
        // Clearing and then setting the index produces fresh selection events even though the same
        // row stays selected.
        int cur = list.getSelectedIndex();
        list.clearSelection();
        list.setSelectedIndex(cur);
    }

    private void assignShortcut(GeneiousActionOptions action, Map<KeyStroke, GeneiousActionOptions> keyStrokesInUse) {
        // captureKeyStroke returns null when the dialog is cancelled.
        KeyStroke keyStroke = ShortcutDialog.captureKeyStroke(panel, keyStrokesInUse, action);
        // The comparison is by reference against the action's applied shortcut, not its pending
        // one.
        if(keyStroke == null || keyStroke == action.getShortcut()) {
            return;  //cancelled or no change
        }

        // Whichever action already owned this key stroke gets a pending removal. If that action is
        // the one being edited, the put below overwrites the null.
        GeneiousActionOptions previous = keyStrokesInUse.get(keyStroke);
        if(previous != null) {
            pendingShortcuts.put(previous, null);
        }
        keyStrokesInUse.put(keyStroke, action);
        if(keyStroke != null) {
            //only record a pending change when a key stroke was chosen
            pendingShortcuts.put(action, keyStroke);
        }
    }

    /**
     * Get the shortcut that is displayed in the editor for the given action.  This will include any pending change
     *
     * @param action the action to get the effective shortcut for
     * @return the effective shortcut for the given action, or null if no shortcut
     */
    private KeyStroke getEffectiveShortcut(GeneiousActionOptions action) {
        // A null action comes from the selection listener when no row is selected.
        if(action == null) {
            return null;
        }
        if(pendingShortcuts.containsKey(action)) {
            return pendingShortcuts.get(action);
        } else {
            return action.getShortcut();
        }
    }

    /**
     * Applies the pending shortcut changes to their actions.
     *
     * @return true if the save was successful; false if not
     */
    public boolean save() {
        // Null values are passed through unchanged for removed shortcuts. The map is not cleared
        // here, so a second save with no refresh in between reapplies the same entries. The method
        // always returns true.
        for(Map.Entry<GeneiousActionOptions, KeyStroke> entry : pendingShortcuts.entrySet()) {
            GeneiousActionOptions action = entry.getKey();
            KeyStroke shortcut = entry.getValue();
            action.setOverrideShortcut(shortcut);
        }
        return true;
    }


}
