/*
 * A toggle button bound to an action that stays disabled, with a pro-only label, while the license
 * is not pro, and that starts with the action's selection state. The field enabled keeps the
 * requested state so the license listener can restore it when the license turns pro. The listener
 * is attached while the button has a displayed ancestor and is rerun on each attach. setProMode
 * sets a flag and resets the label to the action's toolbar name, and the setText override adds
 * License.proOnlyButtonName while the flag is set.
 */
package com.nordedex.components;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.utilities.GuiUtils;

import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.JToggleButton;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import org.virion.jam.util.SimpleListener;

public class ProOnly$ToggleButton extends JToggleButton {

    private boolean enabled;
    private boolean proMode = false;

    public ProOnly$ToggleButton(final GeneiousAction action) {
        super(action);
        enabled = action.isEnabled();
        super.setEnabled(enabled && License.isProVersion());
        // Reads the selection from the action through GuiUtils so the toggle opens matching the
        // action's state.
        super.setSelected(GuiUtils.isToggleActionSelected(action));
        setProMode(!License.isProVersion());
        final SimpleListener licenseTypesListener = new SimpleListener() {
            public void objectChanged() {
                if (License.isProVersion()) {
                    ProOnly$ToggleButton.super.setEnabled(enabled);
                    setProMode(false);

                } else {
                    ProOnly$ToggleButton.super.setEnabled(false);
                    setProMode(true);
                }
            }
        };
        addAncestorListener(new AncestorListener() {
            public void ancestorAdded(AncestorEvent event) {
                License.addLicenseTypeChangeListener(licenseTypesListener);
                licenseTypesListener.objectChanged();
            }

            public void ancestorRemoved(AncestorEvent event) {
                License.removeLicenseTypeChangeListener(licenseTypesListener);
            }

            public void ancestorMoved(AncestorEvent event) {
            }
        });
    }

    @Override
    public void setAction(Action action) {
        super.setAction(action);
        enabled = action.isEnabled();
        if (!License.isProVersion()) {
            super.setEnabled(false);
            setProMode(true);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (License.isProVersion()) {
            super.setEnabled(enabled);
            this.enabled = enabled;
        } else {
            this.enabled = enabled;
        }
    }

    private void setProMode(boolean proMode) {
        this.proMode = proMode;
        // Icon-only toggles have empty text, and returning keeps them without a label.
        if (getText().equals("")) {
            return;
        }
        setText(((GeneiousAction) getAction()).getOptions().getToolbarName());
    }

    @Override
    public void setText(String text) {
        // Empty text is passed through unchanged, so an icon-only toggle never gains a suffix.
        if (proMode && !text.equals("")) {
            text = License.proOnlyButtonName(text);
        }
        super.setText(text);
    }

    @Override
    public Dimension getMaximumSize() {
        // Returning the preferred size stops box-style layouts from stretching the toggle.
        return super.getPreferredSize();
    }
}
