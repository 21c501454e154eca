/*
 * Shows every action that can carry a keyboard shortcut in a list sorted by toolbar name. Toolbar
 * buttons, Enter, Delete/Backspace and double-click change, remove or restore the selected
 * action's shortcut. Edits are held in shortcutsByAction until save() applies them as overrides. A
 * key mapped to null means the shortcut was removed, while a missing key means it is unchanged. A
 * second map, local to each refresh(), records which action owns each keystroke so that a new
 * assignment can take the key away from its previous owner.
 */
package com.nordedex.iseek.standard.preferences.shortcuts;

import com.nordedex.components.StyledListRenderer;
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
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Shows the keyboard shortcuts in preferences
 */
public class KeyboardShortcutsPane implements PreferencePane{
    private final GPanel panel;
    /**
     * Pending edits by action. getEffectiveShortcut() tells a stored null (removed) apart from a
     * missing entry (unchanged) by using containsKey.
     */
    private final Map<GeneiousActionOptions, KeyStroke> shortcutsByAction;

    public KeyboardShortcutsPane() {
        panel = new GPanel(new BorderLayout(0, 0));
        shortcutsByAction = new HashMap<GeneiousActionOptions, KeyStroke>();
    }

    public String getTitle() {
        return "Keyboard";
    }

    public Component getComponent() {
        return panel;
    }

    public Icon getIcon() {
        return null;
    }

    /**
     * Rebuilds the list and toolbar and discards any unsaved shortcut edits.
     */
    public void refresh() {
        panel.removeAll();
        shortcutsByAction.clear();

        List<GeneiousActionOptions> allActionOptions = DocumentUtilitiesImplementation.getMenuHelper().getActionOptionsThatCanHaveAShortcut();
        // Sorts the list returned by the menu helper in place, by toolbar name, case-sensitively.
        Collections.sort(allActionOptions, new Comparator<GeneiousActionOptions>() {
            public int compare(GeneiousActionOptions action1, GeneiousActionOptions action2) {
                return action1.getToolbarName().compareTo(action2.getToolbarName());
            }
        });
        final List<GeneiousActionOptions> allActionOptionsForScope = allActionOptions;
        // Seeded from each action's current shortcut. If two actions share a keystroke, the later
        // one in sorted order is recorded as its owner.
        final Map<KeyStroke, GeneiousActionOptions> keyStrokesInUse = new HashMap<KeyStroke, GeneiousActionOptions>();
        for (GeneiousActionOptions actionOptions : allActionOptions) {
            if (null != actionOptions.getShortcut()) {
                keyStrokesInUse.put(actionOptions.getShortcut(), actionOptions);
            }
        }

        ListModel model = new AbstractListModel() {
            public int getSize() {
                return allActionOptionsForScope.size();
            }

            public Object getElementAt(int index) {
                return allActionOptionsForScope.get(index);
            }
        };
        final JList list = new JList(model);
        // Outside the pro license the list is disabled and drawn gray; a bold notice is added at
        // the bottom further down.
        list.setEnabled(License.isProVersion());
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        StyledListRenderer renderer = new StyledListRenderer();
        renderer.setStyler(new StyledListRenderer.ListItemStyler() {
            public String getText(Object value) {
                GeneiousActionOptions actionOptions = (GeneiousActionOptions) value;
                // Row text is the toolbar name, four spaces, then the pending or current shortcut.
                return actionOptions.getToolbarName() + "    " + GuiUtilities.getStringForKeyStroke(getEffectiveShortcut(actionOptions));
            }

            @Override
            public Color getColor(Object value) {
                if (!list.isEnabled()) {
                    return Color.gray;
                }
                GeneiousActionOptions actionOptions = (GeneiousActionOptions) value;
                KeyStroke shortcut = getEffectiveShortcut(actionOptions);
                // Actions that have an effective shortcut are drawn blue; the rest use the
                // renderer's default color.
                return (null == shortcut) ? super.getColor(value) : Color.blue;
            }
        });
        list.setCellRenderer(renderer);
        final JScrollPane pane = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        panel.add(pane, BorderLayout.CENTER);
        final GeneiousActionToolbar toolbar = new GeneiousActionToolbar(Preferences.userNodeForPackage(KeyboardShortcutsPane.class), true, true, true);
        toolbar.setPopupEnabled(false);
        toolbar.setOpaque(false);
        toolbar.setLargeIconLabelHorizontal(true);
        final GeneiousAction action = new GeneiousAction("Change Shortcut", null, IconUtilities.getIcons("edit24.png")) {
            public void actionPerformed(ActionEvent e) {
                if (null != list.getSelectedValue()) {
                    GeneiousActionOptions actionOptions = allActionOptionsForScope.get(list.getSelectedIndex());
                    assignShortcut(actionOptions, keyStrokesInUse);
                    // Reselecting fires the selection listener so the three buttons' enabled
                    // states follow the new shortcut.
                    reselect(list);
                }
            }
        };
        action.setEnabled(false);
        toolbar.addAction(action);
        final GeneiousAction removeAction = new GeneiousAction("Remove Shortcut", null, IconUtilities.getIcons("x24.png")) {
            public void actionPerformed(ActionEvent e) {
                if (null != list.getSelectedValue()) {
                    GeneiousActionOptions actionOptions = allActionOptionsForScope.get(list.getSelectedIndex());
                    // Stores an explicit null so the removal overrides the action's shortcut when
                    // save() runs.
                    shortcutsByAction.put(actionOptions, null);
                    list.repaint();
                    reselect(list);
                }
            }
        };
        removeAction.setEnabled(false);
        toolbar.addAction(removeAction);
        toolbar.addAction(new GeneiousAction.Divider());
        final GeneiousAction restoreAction = new GeneiousAction("Restore Default", "Restore the default keyboard shortcut for the selected action", IconUtilities.getIcons("revert24.png")) {
            public void actionPerformed(ActionEvent e) {
                if (null != list.getSelectedValue()) {
                    GeneiousActionOptions actionOptions = allActionOptionsForScope.get(list.getSelectedIndex());
                    // Frees the keystroke the action currently has, then records the default as
                    // pending and makes the action its owner.
                    keyStrokesInUse.remove(actionOptions.getShortcut());
                    shortcutsByAction.put(actionOptions, actionOptions.getDefaultShortcut());
                    keyStrokesInUse.put(actionOptions.getDefaultShortcut(),actionOptions);
                    reselect(list);
                }
            }
        };
        restoreAction.setEnabled(false);
        toolbar.addAction(restoreAction);
        toolbar.addAction(new GeneiousAction("Restore All Defaults", "Restore the default keyboard shortcuts for all actions", IconUtilities.getIcons("revertAll24.png")) {
            public void actionPerformed(ActionEvent e) {
                // Rebuilds ownership from scratch so that only default keystrokes count as taken.
                keyStrokesInUse.clear();
                for (GeneiousActionOptions actionOptions : allActionOptionsForScope) {
                    KeyStroke defaultShortcut = actionOptions.getDefaultShortcut();
                    shortcutsByAction.put(actionOptions, defaultShortcut);
                    if (null != defaultShortcut) {
                        keyStrokesInUse.put(defaultShortcut, actionOptions);
                    }
                }
                reselect(list);
                list.repaint();
            }
        });

        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Change is enabled on any selection event. Remove needs a shortcut to remove.
                // Restore is enabled when the effective shortcut is not the same KeyStroke object
                // as the default, compared by reference.
                action.setEnabled(true);
                GeneiousActionOptions selectedActionOptions = null;
                if (list.getSelectedValue() != null) {
                    selectedActionOptions = allActionOptionsForScope.get(list.getSelectedIndex());
                }
                KeyStroke effectiveShortcut = getEffectiveShortcut(selectedActionOptions);
                removeAction.setEnabled(selectedActionOptions != null && effectiveShortcut != null);
                restoreAction.setEnabled(
                        selectedActionOptions != null && !(effectiveShortcut == selectedActionOptions.getDefaultShortcut())
                );
            }
        });

        // Bindings apply only while the list has focus: Enter runs Change, and Delete or Backspace
        // run Remove.
        InputMap listInputMap = list.getInputMap(JComponent.WHEN_FOCUSED);
        listInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enterKey");
        list.getActionMap().put("enterKey", action);
        listInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "deleteKey");
        listInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "deleteKey");
        list.getActionMap().put("deleteKey", removeAction);

        list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() > 1) {
                    // The handler ignores its event, so passing null is harmless, and it still
                    // checks for a selection itself.
                    action.actionPerformed(null);
                }
            }
        });

        panel.add(toolbar, BorderLayout.NORTH);

        if (!License.isProVersion()) {
            JLabel label = new JLabel("Customizable keyboard shortcuts are only available in " + License.proVersionName());
            label.setHorizontalAlignment(SwingConstants.CENTER);
            label.setFont(label.getFont().deriveFont(Font.BOLD));
            panel.add(label, BorderLayout.SOUTH);
        }
    }

    /**
     * Clearing and then restoring the same index fires selection events, so the toolbar buttons'
     * states are recomputed after an edit.
     */
    private void reselect(JList list) {
        int selectedIndex = list.getSelectedIndex();
        list.clearSelection();
        list.setSelectedIndex(selectedIndex);
    }

    /**
     * Takes a keystroke from the chooser and makes it pending for this action, stealing it from
     * any earlier owner. For example, if Ctrl+S belongs to action A and is assigned to B, A's
     * pending shortcut becomes null and Ctrl+S now maps to B. A null stroke, or one identical to
     * the current shortcut, changes nothing.
     */
    private void assignShortcut(GeneiousActionOptions actionOptions, Map<KeyStroke, GeneiousActionOptions> keyStrokesInUse) {
        KeyStroke newStroke = ShortcutChooser.chooseShortcut(panel, keyStrokesInUse, actionOptions);
        if (null != newStroke && newStroke != actionOptions.getShortcut()) {
            GeneiousActionOptions previousOptions = keyStrokesInUse.get(newStroke);
            if (null != previousOptions) {
                shortcutsByAction.put(previousOptions, null);
            }
            keyStrokesInUse.put(newStroke, actionOptions);
            shortcutsByAction.put(actionOptions, newStroke);
        }
    }

    /**
     * Returns the pending edit when one exists, including an explicit null, and otherwise the
     * action's current shortcut. A null action gives null.
     */
    private KeyStroke getEffectiveShortcut(final GeneiousActionOptions actionOptions) {
        if (actionOptions == null) {
            return null;
        }
        KeyStroke shortcut;
        if (shortcutsByAction.containsKey(actionOptions)) {
            shortcut = shortcutsByAction.get(actionOptions);
        } else {
            shortcut = actionOptions.getShortcut();
        }
        return shortcut;
    }

    /**
     * Applies every pending entry, including nulls for removed shortcuts, as an override. Always
     * returns true.
     */
    public boolean save() {
        for (Map.Entry<GeneiousActionOptions, KeyStroke> entry : shortcutsByAction.entrySet()) {
            entry.getKey().setOverrideShortcut(entry.getValue());
        }
        return true;
    }
}
