package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * If an implementer also implements this interface, then DocumentViewerFactory.getPossibleExternalActions()
 * and ActionProvider.getExternalActions() can only
 * be used on this document viewer if the option objects used in these actions are the same.  For example, you could not
 * have DocumentViewerFactory.getPossibleExternalActions() return two independent ToggleActions, and set one in
 * ActionProvider.getExternalActions(). iSeek will assume that the action that is enabled/disabled, with that name, icon, etc will
 * be the same as the action returned
 */
interface InternalActionTarget {
    /**
     *
     * @param actionToUse the action set from interface. Must have the same GeneiousActionOptions object passed in during
     * construction of the implementer of this interface. This cannot be a SubMenu.  Can be null indicating that
     * the action will not be performed by this viewer.
     * @param callback a callback that is called if the viewer deems that the action has been performed
     */
    public void setInternalAction(GeneiousAction actionToUse, Runnable callback);

    final static class ActionWrappers {

        /**
         * Only the action's options are reused; the wrapper is a new action. Any action that is
         * neither a SubMenu nor a ToggleAction gets the standard wrapper.
         */
        public static InternalActionTarget wrap(GeneiousAction action) {
            if(action instanceof GeneiousAction.SubMenu) {
                throw new UnsupportedOperationException("Viewer external action cannot be a sub menu");
            }
            else if(action instanceof GeneiousAction.ToggleAction) {
                return new ToggleActionWrapper(action.getOptions());
            }
            else {
                return new StandardGeneiousActionWrapper(action.getOptions());
            }
        }

        private final static class StandardGeneiousActionWrapper extends GeneiousAction implements InternalActionTarget {
            /**
             * Field initializers run after super(options), so the helper can read this wrapper's
             * options and disable it at construction.
             */
            private final InternalActionTarget.ActionWrappers.InternalActionHelper helper = new InternalActionTarget.ActionWrappers.InternalActionHelper(this);
            private StandardGeneiousActionWrapper(GeneiousActionOptions options) {
                super(options);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // Forwarding needs a bound action. The helper keeps the wrapper disabled while
                // none is bound.
                helper.fireAction(e);
            }

            public void setInternalAction(GeneiousAction actionToUse, Runnable callback) {
                // A null action fails both instanceof tests, so null passes through and unbinds
                // the wrapper.
                if(actionToUse instanceof GeneiousAction.ToggleAction || actionToUse instanceof GeneiousAction.SubMenu) {
                    throw new RuntimeException("action " + actionToUse.getName() + " returned from ActionProvider.getExternalActions " +
                            "doesn't match the type of action returned from DocumentViewerFactory.getPossibleExternalActions()");
                }
                helper.setExternalAction(actionToUse, callback);
            }
        }

        private final static class ToggleActionWrapper extends GeneiousAction.ToggleAction implements InternalActionTarget {
            private final InternalActionTarget.ActionWrappers.InternalActionHelper helper = new InternalActionTarget.ActionWrappers.InternalActionHelper(this);

            public ToggleActionWrapper(GeneiousActionOptions options) {
                super(options);
            }

            public void actionToggled(ActionEvent e, boolean isSelected) {
                helper.fireAction(e);
            }

            public void setInternalAction(GeneiousAction actionToUse, Runnable callback) {
                // A null action is allowed and means unbind. Any non-toggle action is rejected.
                if(actionToUse != null && !(actionToUse instanceof GeneiousAction.ToggleAction)) {
                     throw new RuntimeException("action " + actionToUse.getName() + " returned from ActionProvider.getExternalActions " +
                             "doesn't match the type of action returned from DocumentViewerFactory.getPossibleExternalActions()");
                }
                if(actionToUse != null) {
                    // Copies the selection now, before the helper binds. After that, the helper's
                    // listener keeps it in sync.
                    setSelected(((GeneiousAction.ToggleAction)actionToUse).isSelected());
                }
                else {
                    setSelected(false);
                }
                helper.setExternalAction(actionToUse, callback);
            }
        }

        private static final class InternalActionHelper {
            /**
             * Stays null until an action is bound, and becomes null again when null is bound.
             */
            private GeneiousAction externalAction;
            private final GeneiousAction wrapperAction;

            /**
             * Copies the bound action's state onto the wrapper on every property change.
             * setExternalAction also calls it directly with a null event to sync at bind time.
             */
            private final PropertyChangeListener changeListener = new PropertyChangeListener(){
                public void propertyChange(PropertyChangeEvent evt) {
                    wrapperAction.setEnabled(externalAction.isEnabled());
                    wrapperAction.setName(externalAction.getName());
                    wrapperAction.setDescription(externalAction.getDescription());
                    wrapperAction.setIcons(externalAction.getOptions().getIcons());
                    if(wrapperAction instanceof GeneiousAction.ToggleAction) {
                        ((GeneiousAction.ToggleAction)wrapperAction).setSelected(((GeneiousAction.ToggleAction)externalAction).isSelected());
                    }
                }
            };


            /**
             * Captured from the wrapper's own options at construction, so unbinding can restore
             * the original appearance.
             */
            private final String originalName;
            private final String originalDescription;
            private final Icons originalIcons;
            private Runnable internalCallback;
            private InternalActionHelper(GeneiousAction wrapperAction){
                this.wrapperAction = wrapperAction;
                originalName = wrapperAction.getOptions().getName();
                originalDescription = wrapperAction.getOptions().getDescription();
                originalIcons = wrapperAction.getOptions().getIcons();
                // Keeps the wrapper disabled until an action is bound.
                wrapperAction.setEnabled(false);
            }

            public void fireAction(ActionEvent e) {
                // The bound action runs first, then the callback, if one was given.
                externalAction.actionPerformed(e);
                if(internalCallback != null) {
                    internalCallback.run();
                }
            }

            public void setExternalAction(GeneiousAction actionToUse, Runnable callback) {
                // A non-null action must have the wrapper's identifier. Null skips this check and
                // all option checks.
                if(actionToUse != null && !actionToUse.getIdentifier().equals(wrapperAction.getIdentifier())) {
                    throw new IllegalArgumentException("internal action must have the same action options as the constructing options");
                }

                if(actionToUse != null) {
                    // Each check throws before the previous binding is touched, so a rejected
                    // action leaves the old binding and listener in place.
                    checkOptionMatch(actionToUse.getShortcut(), wrapperAction.getShortcut(), "shortcut", actionToUse);
                    checkOptionMatch(actionToUse.getMainMenuLocation(), wrapperAction.getMainMenuLocation(), "menu location", actionToUse);
                    checkOptionMatch(actionToUse.isInMainToolbar(), wrapperAction.isInMainToolbar(), "in main toolbar", actionToUse);
                    checkOptionMatch(actionToUse.isInPopupMenu(), wrapperAction.isInPopupMenu(), "in popup menu", actionToUse);
                    checkOptionMatch(actionToUse.isProOnly(), wrapperAction.isProOnly(), "pro only-ness", actionToUse);
                    checkOptionMatch(actionToUse.getOptions().getMainMenuPosition(), wrapperAction.getOptions().getMainMenuPosition(), "main menu position", actionToUse);
                    checkOptionMatch(actionToUse.getOptions().getMainToolbarPosition(), wrapperAction.getOptions().getMainToolbarPosition(), "main toolbar position", actionToUse);
                    checkOptionMatch(actionToUse.getOptions().getPopupMenuPosition(), wrapperAction.getOptions().getPopupMenuPosition(), "popup menu position", actionToUse);
                }

                if(externalAction != null) {
                    // Detaches from the old action so that it no longer updates the wrapper.
                    externalAction.removePropertyChangeListener(changeListener);
                }
                this.externalAction = actionToUse;
                this.internalCallback = callback;

                if(externalAction != null) {
                    externalAction.addPropertyChangeListener(changeListener);
                    changeListener.propertyChange(null); //make the action change to whatever this one is reporting
                }
                else {
                    // Unbinding disables the wrapper, restores its original name, description and
                    // icons, and clears a toggle's selection.
                    wrapperAction.setEnabled(false);
                    wrapperAction.setName(originalName);
                    wrapperAction.setDescription(originalDescription);
                    wrapperAction.setIcons(originalIcons);

                    if(wrapperAction instanceof GeneiousAction.ToggleAction) {
                        ((GeneiousAction.ToggleAction)wrapperAction).setSelected(false);
                    }
                }
            }

            private static void checkOptionMatch(Object a, Object b, String optionName, GeneiousAction action) {
                // Compares values with GeneralUtilities.safeEquals. The message names the
                // mismatched option and the action.
                if(!GeneralUtilities.safeEquals(a, b)) {
                    throw new RuntimeException("action " + action.getName() + " returned from ActionProvider.getExternalActions doesn't " +
                            "have the same " + optionName + " as the action returned from DocumentViewerFactory.getPossibleExternalActions()\n" +
                            "These should share the same GeneiousActionOptions object");
                }
            }
        }
    }
}
