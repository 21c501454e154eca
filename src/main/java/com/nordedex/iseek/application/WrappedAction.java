package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;

/**
 * A menu action that stands in for another action (e.g. one a viewer provides), which can be
 * bound and unbound while the menu entry stays. While bound, it shows the bound action's name,
 * description, icons, enabled and selected state, and performing it performs the bound action.
 * While unbound it is disabled and shows its original name, description and icons.
 */
abstract class WrappedAction extends GeneiousAction {
    /** Creates wrappers. */
    static final Factory factory = new Factory();

    static final class Factory {
        private Factory() {
        }

        /**
         * @param action the action whose options (menu place, shortcut...) the wrapper takes
         * @param bind   whether to bind the wrapper to that action straight away
         */
        WrappedAction wrap(GeneiousAction action, boolean bind) {
            if (action instanceof GeneiousAction.SubMenu) {
                throw new UnsupportedOperationException("A sub menu cannot be wrapped");
            }
            WrappedAction wrapper = new StandardWrappedAction(action.getOptions());
            if (bind) {
                wrapper.setInternalAction(action, null);
            }
            return wrapper;
        }
    }

    private static final class StandardWrappedAction extends WrappedAction {
        private StandardWrappedAction(GeneiousActionOptions options) {
            super(options);
        }
    }

    private final String originalName;
    private final String originalDescription;
    private final Icons originalIcons;
    private GeneiousAction internalAction;
    private Runnable runAfterActionPerformed;

    private final PropertyChangeListener changeListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            copyStateFrom(internalAction);
        }
    };

    WrappedAction(GeneiousActionOptions options) {
        super(options);
        originalName = options.getName();
        originalDescription = options.getDescription();
        originalIcons = options.getIcons();
        setEnabled(false);
    }

    private void copyStateFrom(GeneiousAction action) {
        setEnabled(action.isEnabled());
        setName(action.getName());
        setDescription(action.getDescription());
        setIcons(action.getOptions().getIcons());
        putValue(Action.SELECTED_KEY, action.getValue(Action.SELECTED_KEY));
    }

    /**
     * Binds the wrapper to an action, or unbinds it.
     *
     * @param action                  the action to perform; null to unbind
     * @param runAfterActionPerformed run after the action is performed; may be null
     */
    void setInternalAction(GeneiousAction action, Runnable runAfterActionPerformed) {
        if (internalAction != null) {
            internalAction.removePropertyChangeListener(changeListener);
        }
        internalAction = action;
        this.runAfterActionPerformed = runAfterActionPerformed;
        if (action != null) {
            action.addPropertyChangeListener(changeListener);
            copyStateFrom(action);
        } else {
            setEnabled(false);
            setName(originalName);
            setDescription(originalDescription);
            setIcons(originalIcons);
            putValue(Action.SELECTED_KEY, null);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (internalAction == null) {
            return;
        }
        internalAction.actionPerformed(e);
        if (runAfterActionPerformed != null) {
            runAfterActionPerformed.run();
        }
    }
}
