/*
 * A button bound to an action that stays disabled, with a pro-only label, while
 * License.isProVersion() is false. The field enabled keeps the state the action or callers asked
 * for, so the license listener can restore it through the superclass when the license turns pro.
 * The listener is registered only while the button has a displayed ancestor, and it runs once on
 * each attach to catch license changes made while detached. setProMode sets the flag and then
 * resets the label to the action's toolbar name, which the setText override decorates while
 * proMode is set.
 */
package com.nordedex.components;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.License;

import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import org.virion.jam.util.SimpleListener;

public class ProOnly$Button extends JButton {
    /**
     * Requested enabled state, kept apart from the Swing state so it survives a period without a
     * pro license.
     */
    private boolean enabled;
    private boolean proMode = false;

    public ProOnly$Button(final GeneiousAction action) {
        super(action);
        enabled = action.isEnabled();
        super.setEnabled(License.isProVersion() && action.isEnabled());
        setProMode(!License.isProVersion());
        final SimpleListener licenseTypesListener = new SimpleListener() {
            public void objectChanged() {
                if (License.isProVersion()) {
                    ProOnly$Button.super.setEnabled(enabled);
                    setProMode(false);
                } else {
                    ProOnly$Button.super.setEnabled(false);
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
            proMode = true;
        }
    }

    private void setProMode(boolean proMode) {
        this.proMode = proMode;
        // An icon-only button has empty text; returning here keeps it label-free instead of giving
        // it the toolbar name.
        if (getText().equals("")) {
            return;
        }
        setText(((GeneiousAction) getAction()).getOptions().getToolbarName());
    }

    @Override
    public void setText(String text) {
        if (proMode && !text.equals("")) {
            text = License.proOnlyButtonName(text);
        }
        super.setText(text);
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

    @Override
    public Dimension getMaximumSize() {
        // Capping growth at the preferred size stops layouts such as a box-based toolbar from
        // stretching the button.
        return super.getPreferredSize();
    }
}
