/*
 * Builds the keyboard preference page: a list of the actions that can take a shortcut, sorted by
 * toolbar name, with toolbar actions to change, remove or restore shortcuts. Edits wait in the
 * overrides map and are displayed through currentShortcut, which prefers a pending override over
 * the action's stored shortcut. save is what writes them to the actions. A second map, from key
 * stroke to action, is built in buildPanel, updated by the toolbar actions and passed to
 * KeyStrokeDialog to detect conflicts. Changing the list selection enables or disables the toolbar
 * actions, and refreshList re-fires that selection after each edit so their state follows the
 * change.
 */
package com.nordedex.iseek.standard.preferences.shortcuts;

import com.nordedex.components.FormattedListCellRenderer;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.documents.DocumentUtilitiesImplementation;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.iseek.standard.preferences.PreferencePage;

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
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class KeyboardShortcutsPanel implements PreferencePage {
    private final GPanel panel = new GPanel(new BorderLayout(0, 0));
    // Pending shortcut changes; a null value means the shortcut is removed
    private final Map<GeneiousActionOptions, KeyStroke> overrides = new HashMap<GeneiousActionOptions, KeyStroke>();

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
     * Rebuilds the page from scratch and clears pending edits, so calling it through reload
     * discards unsaved changes.
     */
    public void buildPanel() {
        panel.removeAll();
        overrides.clear();

        List<GeneiousActionOptions> allActionOptions = DocumentUtilitiesImplementation.getMenuHelper().getActionOptionsThatCanHaveAShortcut();
        // Sorted by toolbar name so the list reads alphabetically. The list indices used by the
        // toolbar actions refer to this sorted order.
        Collections.sort(allActionOptions, new Comparator<GeneiousActionOptions>() {
            public int compare(GeneiousActionOptions o1, GeneiousActionOptions o2) {
                return o1.getToolbarName().compareTo(o2.getToolbarName());
            }
        });


        // Maps each assigned stroke to its action. If two actions share a stroke, the later one in
        // sorted order wins.
        Map<KeyStroke, GeneiousActionOptions> keyStrokesInUse = new HashMap<KeyStroke, GeneiousActionOptions>();

        for (GeneiousActionOptions option : allActionOptions) {
            if (option.getShortcut() != null) {
                keyStrokesInUse.put(option.getShortcut(), option);
            }
        }

        // The model reads the sorted list directly and fires no change events, so the display is
        // updated through repaint and refreshList.
        final ListModel listModel = new AbstractListModel() {
            public int getSize() {
                return allActionOptions.size();
            }

            public Object getElementAt(int index) {
                return allActionOptions.get(index);
            }
        };
        final JList list = new JList(listModel);
        // In non-pro editions the list is disabled, and the renderer below then greys every entry.
        list.setEnabled(License.isProVersion());

        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        FormattedListCellRenderer defaultListItemEditor = new FormattedListCellRenderer();
        defaultListItemEditor.setItemFormatter(new FormattedListCellRenderer.ItemFormatter() {

            public String getText(Object value) {
                GeneiousActionOptions action = (GeneiousActionOptions) value;
                // Shows the pending shortcut rather than only the saved one, so edits are visible
                // before saving.
                return action.getToolbarName() + "    " + GuiUtilities.getStringForKeyStroke(currentShortcut(action));

            }

            @Override
            public Color getColor(Object value) {
                if (!list.isEnabled()) {
                    return Color.gray;
                }

                GeneiousActionOptions action = (GeneiousActionOptions) value;
                KeyStroke shortcut = currentShortcut(action);
                // Entries with a shortcut are blue; the rest use the renderer's default colour.
                return shortcut == null ? super.getColor(value) : Color.blue;
            }
        });
        list.setCellRenderer(defaultListItemEditor);


        JScrollPane listScroller = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        panel.add(listScroller, BorderLayout.CENTER);


        GeneiousActionToolbar toolbar = new GeneiousActionToolbar(Preferences.userNodeForPackage(KeyboardShortcutsPanel.class), true, true, true);

        toolbar.setPopupEnabled(false);
        toolbar.setOpaque(false);
        toolbar.setLargeIconLabelHorizontal(true);


        final GeneiousAction changeShortcutAction = new GeneiousAction("Change Shortcut", null, IconUtilities.getIcons("edit24.png")) {
            public void actionPerformed(ActionEvent e) {
                // The selected index maps straight into allActionOptions because the list model is
                // backed by that same list.
                if (list.getSelectedValue() != null) {
                    GeneiousActionOptions currentActionOptions = allActionOptions.get(list.getSelectedIndex());
                    assignShortcut(currentActionOptions, keyStrokesInUse);
                    refreshList(list);
                }
            }

        };

        changeShortcutAction.setEnabled(false);
        toolbar.addAction(changeShortcutAction);

        final GeneiousAction removeAction = new GeneiousAction("Remove Shortcut", null, IconUtilities.getIcons("x24.png")) {
            public void actionPerformed(ActionEvent e) {
                if (list.getSelectedValue() != null) {
                    GeneiousActionOptions currentActionOptions = allActionOptions.get(list.getSelectedIndex());
                    // A null override marks a removal. keyStrokesInUse still maps the removed
                    // stroke to this action, so capturing that stroke for another action still
                    // asks for confirmation.
                    overrides.put(currentActionOptions, null);
                    list.repaint();
                    refreshList(list);
                }
            }

        };
        removeAction.setEnabled(false);
        toolbar.addAction(removeAction);
        toolbar.addAction(new GeneiousAction.Divider());
        final GeneiousAction restoreDefaultAction = new GeneiousAction("Restore Default", "Restore the default keyboard shortcut for the selected action", IconUtilities.getIcons("revert24.png")) {
            public void actionPerformed(ActionEvent e) {
                if (list.getSelectedValue() != null) {
                    GeneiousActionOptions currentActionOptions = allActionOptions.get(list.getSelectedIndex());
                    // Removes the entry for the saved shortcut, not for any pending override, then
                    // maps the default stroke to this action.
                    keyStrokesInUse.remove(currentActionOptions.getShortcut());
                    overrides.put(currentActionOptions, currentActionOptions.getDefaultShortcut());
                    keyStrokesInUse.put(currentActionOptions.getDefaultShortcut(), currentActionOptions);
                    refreshList(list);
                }
            }

        };
        restoreDefaultAction.setEnabled(false);
        toolbar.addAction(restoreDefaultAction);

        toolbar.addAction(new GeneiousAction("Restore All Defaults", "Restore the default keyboard shortcuts for all actions", IconUtilities.getIcons("revertAll24.png")) {
            public void actionPerformed(ActionEvent e) {
                // Rebuilds the in-use map from defaults alone. Every default, null included, is
                // recorded as an override, so saving resets every listed action.
                keyStrokesInUse.clear();
                for (GeneiousActionOptions action : allActionOptions) {
                    KeyStroke defaultShortcut = action.getDefaultShortcut();
                    overrides.put(action, defaultShortcut);
                    if (defaultShortcut != null) {
                        keyStrokesInUse.put(defaultShortcut, action);
                    }
                }
                refreshList(list);
                list.repaint();
            }

        });

        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Change is enabled on any selection change, even when the selection is cleared,
                // because its handler checks for a selection itself.
                changeShortcutAction.setEnabled(true);
                GeneiousActionOptions currentActionOptions = null;
                if (list.getSelectedValue() != null) {
                    currentActionOptions = allActionOptions.get(list.getSelectedIndex());
                }
                KeyStroke currentKeyStroke = currentShortcut(currentActionOptions);
                removeAction.setEnabled(currentActionOptions != null && currentKeyStroke != null);
                // Compares by reference, so Restore Default stays enabled unless the current
                // shortcut is the very same object as the default, or both are null.
                restoreDefaultAction.setEnabled(currentActionOptions != null && currentKeyStroke != currentActionOptions.getDefaultShortcut());
            }
        });

        // While the list has focus, Enter changes the selected shortcut and Delete or Backspace
        // removes it.
        InputMap inputMap = list.getInputMap(JComponent.WHEN_FOCUSED);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enterKey");
        list.getActionMap().put("enterKey", changeShortcutAction);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "deleteKey");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "deleteKey");
        list.getActionMap().put("deleteKey", removeAction);

        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() > 1) {
                    // A double-click opens the capture dialog for the selected entry. Passing a
                    // null event is harmless because the handler never reads it.
                    changeShortcutAction.actionPerformed(null);
                }
            }
        });

        panel.add(toolbar, BorderLayout.NORTH);

        if (!License.isProVersion()) {
            JLabel proVersionLabel = new JLabel("Customizable keyboard shortcuts are only available in " + License.proVersionName());
            proVersionLabel.setHorizontalAlignment(JLabel.CENTER);
            proVersionLabel.setFont(proVersionLabel.getFont().deriveFont(Font.BOLD));
            panel.add(proVersionLabel, BorderLayout.SOUTH);
        }
    }

    /**
     * Clearing and re-setting the selection fires selection events, which re-run the listener that
     * enables the toolbar actions for the new shortcut state.
     */
    private void refreshList(JList list) {
        int index = list.getSelectedIndex();
        list.clearSelection();
        list.setSelectedIndex(index);
    }

    /**
     * If another action holds the chosen stroke, that action gets a null override, so saving
     * removes its shortcut. The check against the saved shortcut is by reference; when the stroke
     * is that same object, nothing is recorded. This action's previous stroke stays in
     * keyStrokesInUse.
     */
    private void assignShortcut(GeneiousActionOptions action, Map<KeyStroke, GeneiousActionOptions> keyStrokesInUse) {
        KeyStroke stroke = KeyStrokeDialog.captureKeyStroke(panel, keyStrokesInUse, action);
        if (stroke != null) {
            if (stroke != action.getShortcut()) {
                GeneiousActionOptions actionystuff = keyStrokesInUse.get(stroke);
                if (actionystuff != null) {
                    overrides.put(actionystuff, null);
                }
                keyStrokesInUse.put(stroke, action);
                overrides.put(action, stroke);
            }
        }
    }

    /**
     * Uses containsKey rather than get so that a removed shortcut, stored as null, is told apart
     * from an action with no pending change.
     */
    private KeyStroke currentShortcut(GeneiousActionOptions action) {
        if (action == null) {
            return null;
        }
        if (overrides.containsKey(action)) {
            return overrides.get(action);
        }
        return action.getShortcut();
    }

    public void reload() {
        buildPanel();
    }

    public boolean applyValues() {
        return save();
    }

    /**
     * Writes every pending override, null included, to its action and always reports success.
     * overrides is not cleared here; only buildPanel resets it.
     */
    public boolean save() {
        for (Map.Entry<GeneiousActionOptions, KeyStroke> overrideEntry : overrides.entrySet()) {
            GeneiousActionOptions actionOptions = overrideEntry.getKey();
            KeyStroke override = overrideEntry.getValue();
            actionOptions.setOverrideShortcut(override);
        }
        return true;
    }
}
