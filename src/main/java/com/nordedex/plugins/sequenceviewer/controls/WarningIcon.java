/*
 * Label that shows the 16-pixel warning icon and displays its tooltip as soon as the mouse enters.
 * It registers itself with the shared ToolTipManager and, on mouse entry, fires whatever action
 * its action map holds under postTip.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;

/**
 * Shows a warning icon which has a tooltip.
 *
 */
public class WarningIcon extends GLabel {
    public WarningIcon() {
        super(StandardIcons.warning.getIcons().getIcon16());

        InputMap inputMap = getInputMap();


        boolean createdBackslashMapping = false;

        KeyStroke[] keyStrokes = inputMap.keys();
        // A backslash binding is added only when the input map has no keys. Only a binding added
        // here is removed after registration, so an existing map is left as it was.
        if(keyStrokes == null || keyStrokes.length == 0) {
            // Temporarily register a key binding while the label is registered with the tooltip manager.
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SLASH, 0), "backSlash");

            createdBackslashMapping = true;
        }

        ToolTipManager.sharedInstance().registerComponent(this);

        if(createdBackslashMapping) {
            inputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SLASH, 0));
        }

        // Show the tooltip as soon as the mouse enters the icon.
        addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                JComponent source = (JComponent)e.getComponent();
                Action action = source.getActionMap().get("postTip");
                // With no postTip action in the map, entering the icon triggers nothing beyond
                // normal tooltip handling.
                if (action != null) {
                    action.actionPerformed(
                            new ActionEvent(source,
                                ActionEvent.ACTION_PERFORMED,
                                "postTip"));
                }
            }
        });
    }
}
