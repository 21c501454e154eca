/*
 * Base GeneiousAction that reads menu position, toggle, divider and popup settings from
 * NordedexActionOptions, with fixed answers for other options, and syncs toggle state with the
 * clicked button before handing the event to actionDone.
 */
package com.nordedex.geneious.plugins;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;

public abstract class NordedexAction extends GeneiousAction {

    public boolean isSelected = false;

    public NordedexAction(GeneiousActionOptions opts) {
        super(opts);
    }

    /**
     * Without NordedexActionOptions: 0.5 when getIcon16 returns null, else 0.49.
     */
    public double getMenuPosition() {
        if (getOptions() instanceof NordedexActionOptions) {
            return ((NordedexActionOptions)getOptions()).getMenuPosition();
        }

        if (getIcon16() == null) {
            return 0.5;
        }

        return 0.49;
    }

    public boolean isToggleAction() {
        if (getOptions() instanceof  NordedexActionOptions) {
            return ((NordedexActionOptions)getOptions()).isToggle();
        }
        return false;
    }

    public boolean isDivider() {
        if (getOptions() instanceof  NordedexActionOptions) {
            return ((NordedexActionOptions)getOptions()).isDivider();
        }
        return false;
    }

    /**
     * This and setSelected throw on any action that is not a toggle.
     */
    public boolean isSelected() {
        if (!isToggleAction()) {
            throw new RuntimeException("this is not a toggle action");
        }
        return isSelected;
    }

    public void setSelected(boolean b) {
        if (!isToggleAction()) {
            throw new RuntimeException("this is not a toggle action");
        }
        if (b == isSelected) {
            return;
        }
        boolean wasSelected = isSelected;

        isSelected = b;
        // Fires only on a real change, e.g. false to true, never for a repeated value.
        firePropertyChange(TOGGLED, wasSelected, isSelected);
    }

    public static final String TOGGLED = "GeneiousActionToggled";

    public boolean isPopupAction() {
        if (getOptions() instanceof NordedexActionOptions) {
            return ((NordedexActionOptions)getOptions()).isPopup();
        }
        return false;        
    }

    public final void actionPerformed(ActionEvent e) {

        // Takes the new state from the button model, so the action matches the button before
        // actionDone runs.
        if (isToggleAction() && e.getSource() instanceof AbstractButton) {
            setSelected(((AbstractButton) e.getSource()).getModel().isSelected());    
        }
        actionDone( e );
    }

    public abstract void actionDone(ActionEvent e);
}
